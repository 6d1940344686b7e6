/*
 * Bottom dialog that shares a screenshot file to one of four social targets through the Umeng
 * share SDK and logs each choice with MobclickAgent. The caller must pass the image file path to
 * setShareData before a share button is tapped. All four share buttons use one ShareClickListener,
 * which picks the platform from the view id, logs a "screen_share" event tagged with that
 * platform's type, and shares the file as a UMImage. The cancel button logs its own event and
 * dismisses.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BaseDialog
import java.io.File

class ScreenShareDialog(context: Context, theme: Int = R.style.AppDialog_tans_Bottom) : BaseDialog(context, theme) {

    /**
     * File path of the image to share. It stays set after a dismiss, so a reused dialog shares the
     * last file unless setShareData is called again.
     */
    private var info = ""
    private val view: View

    init {
        setBottomStyle()
        view = LayoutInflater.from(context).inflate(R.layout.dialog_share_screen, null, false)
        val listener = ShareClickListener()
        view.findViewById<View>(R.id.btn_right).setOnClickListener {
            // Cancel is counted apart from shares so the two can be compared in analytics.
            MobclickAgent.onEvent(mContext, "screen_share_cancel");
            dismiss()
        }
        view.findViewById<View>(R.id.share_circle).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(listener)
        view.findViewById<View>(R.id.share_email).setOnClickListener(listener)
        setContentViews(view)
    }

    fun setShareData(data: String) {
        this.info = data
    }

    /**
     * Inner class so it can read info and dismiss the enclosing dialog.
     */
    private inner class ShareClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // With no path set, a tap closes the dialog without sharing or logging.
            if (info.isEmpty()) {
                dismiss()
                return
            }
            // The share action is built from mContext, so the dialog must be created with an
            // Activity.
            val act = mContext as Activity
            val shareAction = ShareAction(act)
            val image = UMImage(context, File(info))
            when (v.id) {
                R.id.share_wechat -> {
                    val map = hashMapOf<String, String>("type" to "wechat")
                    MobclickAgent.onEvent(mContext, "screen_share", map)
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(image).share()
                }
                R.id.share_circle -> {
                    val map = hashMapOf<String, String>("type" to "circle")
                    MobclickAgent.onEvent(mContext, "screen_share", map)
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(image).share()
                }
                R.id.share_sina -> {
                    val map = hashMapOf<String, String>("type" to "weibo")
                    MobclickAgent.onEvent(mContext, "screen_share", map)
                    shareAction.setPlatform(SHARE_MEDIA.SINA).withMedia(image).share()
                }
                R.id.share_email -> {
                    val map = hashMapOf<String, String>("type" to "email")
                    MobclickAgent.onEvent(mContext, "screen_share", map)
                    shareAction.setPlatform(SHARE_MEDIA.EMAIL).withMedia(image).share()
                }
            }
            // Each tap that gets past the empty check ends by dismissing, after the share has been
            // started.
            dismiss()
        }

    }
}
