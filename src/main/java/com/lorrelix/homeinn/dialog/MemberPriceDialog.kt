/*
 * Shows a bottom-anchored dialog listing member-tier prices for an hourly room and reports the
 * confirmed selection through the done callback. The caller stores the room, position and type
 * with the setters, and setMemberPrice fills the price rows and the header from the signed-in
 * user's level. Submit passes the stored room, pos and type to done and then dismisses, so the
 * setters must run before the user confirms.
 */
package com.lorrelix.homeinn.dialog

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.DataManager
import com.lorrelix.homeinn.model.HourRoomType

class MemberPriceDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom, done: (HourRoomType, Int, Int) -> Unit) :
        HomeInnViewDialog(context, theme) {
    private val view = LayoutInflater.from(context).inflate(R.layout.dialog_member_price, null, false)
    /**
     * Maps an account_level code to its icon and tier label; price entries whose level has no key
     * here are not shown.
     */
    private val memberMap = HashMap<Int, MemberInfo>()
    private var pos = 0
    private var type = 0

    private var room: HourRoomType = HourRoomType()

    private val tv_member_level: TextView
    private val tv_price: TextView

    init {
        setBottomStyle()
        setContentViews(view)
        // Replaces the theme's window background with the member-price drawable.
        window?.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.layout_member_price_bg))
        memberMap[5] = MemberInfo(R.drawable.member_e_icon, "E会员")
        memberMap[4] =
                MemberInfo(R.drawable.member_s_icon, "银会员")
        memberMap[3] =
                MemberInfo(R.drawable.member_g_icon, "金会员")
        memberMap[2] =
                MemberInfo(R.drawable.member_p_icon, "白金会员")
        memberMap[8] =
                MemberInfo(R.drawable.member_y_icon, "青春会员")
        memberMap[10] =
                MemberInfo(R.drawable.member_d_icon, "钻石会员")
        view.findViewById<View>(R.id.member_cancel).setOnClickListener { dismiss() }
        view.findViewById<TextView>(R.id.submit).setOnClickListener { done(room, pos, type); dismiss() }

        tv_member_level = view.findViewById(R.id.tv_member_level)
        tv_price = view.findViewById(R.id.tv_price)
    }

    /**
     * Width and height are reapplied on every start, so the dialog spans the full screen width and
     * is as tall as its content.
     */
    override fun onStart() {
        super.onStart()
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

    fun setPos(pos: Int) {
        this.pos = pos
    }

    fun setType(type: Int) {
        this.type = type
    }

    fun setRoom(room: HourRoomType) {
        this.room = room
        // Submit is enabled only when the room has a positive amount, so a room with no amount
        // cannot be confirmed.
        view.findViewById<TextView>(R.id.submit).isEnabled = this.room.amount > 0
    }

    fun setMemberPrice(prices: Array<HourRoomType.MemberPrice>) {
        val linearLayout = view.findViewById<View>(R.id.member_value_wrapper) as ViewGroup
        // Clears earlier rows so that calling this again replaces the list instead of appending to
        // it.
        linearLayout.removeAllViews()

        val dataManager = DataManager(context)

        val member_level = dataManager.getUserInfo()

        for (memberValue in prices) {
            // This local view hides the dialog's root view; inflating against the wrapper supplies
            // layout params without attaching the row.
            val view = inflater.inflate(R.layout.item_member_value, linearLayout, false)
            memberMap[memberValue.account_level]?.let {
                (view.findViewById<View>(R.id.member_icon) as ImageView).setImageResource(it.icon)
                (view.findViewById<View>(R.id.member_name) as TextView).text = it.name
                (view.findViewById<View>(R.id.member_desp) as TextView).text = memberValue.desp
                (view.findViewById<View>(R.id.member_price) as TextView).text = "¥" + memberValue.price
                linearLayout.addView(view)
                // With no stored user, level 10's price goes in tv_price; otherwise the user's own
                // level is used. For example, a level 3 user shown levels 10 and 3 sees the level
                // 3 price; if their level is not listed, tv_price keeps its earlier text.
                if (null == member_level) {
                    if (memberValue.account_level == 10)
                        tv_price.text = "¥${memberValue.price}"
                } else {
                    if (member_level.account_level == memberValue.account_level)
                        tv_price.text = "¥${memberValue.price}"
                }
            }
        }

        if (null == member_level) {
            tv_member_level.text = "钻石会员价："
        } else {
            // Levels other than 2, 3, 4, 5, 8 and 10 leave tv_member_level unchanged.
            when(member_level.account_level) {
                5 -> {
                    tv_member_level.text = "您是E会员："
                }
                4 -> {
                    tv_member_level.text = "您是银会员："
                }
                3 -> {
                    tv_member_level.text = "您是金会员："
                }
                2 -> {
                    tv_member_level.text = "您是白金会员："
                }
                10 -> {
                    tv_member_level.text = "您是钻石会员："
                }
                8 -> {
                    tv_member_level.text = "您是青春会员："
                }
            }
        }
    }

    /**
     * Holds a drawable resource id and display label for one tier.
     */
    inner class MemberInfo(var icon: Int, var name: String)
}
