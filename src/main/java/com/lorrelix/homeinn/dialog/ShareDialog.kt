/*
 * Shows a bottom dialog that shares one hotel through the Umeng share SDK to WeChat (as a mini
 * program card), WeChat Moments, SMS, Weibo or email, or copies the hotel link to the clipboard.
 * setShareContent must be called before any button is tapped, because a click with no hotel stored
 * does nothing. The constructor inflates the layout and binds one ShareClickListener to all six
 * share buttons. Each click builds the share text and a web card, attaches a result callback, then
 * branches on the tapped view's id. A successful WeChat or Moments share shows a tip inside the
 * dialog and posts a delayed message that closes it, while dismiss cancels that message.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.model.HotelInfo

class ShareDialog(context: Context, private val toast: HomeInnToastDialog, theme: Int = R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context, theme) {


    private val umengAPI = UMShareAPI.get(context)
    private var info: HotelInfo? = null

    /**
     * Removing the pending auto-close message stops a stale one from closing a later showing of
     * this same dialog. Hiding the tip makes a reopened dialog start without the previous success
     * text.
     */
    override fun dismiss() {
        handler.removeMessages(196609)
        findViewById<TextView>(R.id.wx_share_tip).visibility = View.GONE
        super.dismiss()
    }

    fun setShareContent(hotel: HotelInfo) {
        info = hotel
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog. It only
     * reacts to the auto-close message, and it only closes the dialog if it is still showing.
     */
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 196609) {
                if (isShowing) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Gives the display name used in result toasts and the tip. A null or unlisted platform gives
     * an empty name, so the message still reads as a bare success, failure or cancel notice.
     */
    fun getMediaName(share: SHARE_MEDIA?): String {
        return when (share) {
            SHARE_MEDIA.WEIXIN -> "微信"
            SHARE_MEDIA.WEIXIN_CIRCLE -> "朋友圈"
            SHARE_MEDIA.EMAIL -> "邮箱"
            SHARE_MEDIA.SMS -> "短信"
            SHARE_MEDIA.SINA -> "新浪微博"
            else -> ""
        }
    }

    /**
     * Declared inner so it can read the enclosing dialog's info, handler, toast and findViewById.
     */
    inner class ShareClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val hotel = info ?: return
            // ShareAction needs an Activity, so the dialog must be built with an Activity context,
            // or this cast throws ClassCastException.
            val activity = mContext as Activity
            val shareAction = ShareAction(activity)
            // The SMS and email branches send this formatted text, filled with name, address,
            // phone and the hotel link in that order.
            val text = context.getString(R.string.share_content_formatter, hotel.name, hotel.address, hotel.tel, "https://www.stay.example/hotel/${hotel.code}")
            val url = "https://www.stay.example/hotel/${hotel.code}"
            val web = UMWeb(url)
            // A null or empty avatar falls back to the bundled share icon as the web card
            // thumbnail.
            if (hotel.avatar.isNullOrEmpty()) {
                web.setThumb(UMImage(context, R.drawable.ic_launcher_share))
            } else {
                web.setThumb(UMImage(context, hotel.avatar))
            }
            web.title = hotel.name
            web.description = text
            // The callback is attached before branching, so every SDK share started by this click
            // reports through it. The copy branch never calls share, so it gets no callback.
            shareAction.setCallback(
                    object : UMShareListener {
                        override fun onResult(share: SHARE_MEDIA?) {
                            // WeChat-family successes appear inline and close the dialog after
                            // 6000 ms (6 seconds). Successes on other platforms only toast, and
                            // the dialog stays open.
                            if (share == SHARE_MEDIA.WEIXIN || share == SHARE_MEDIA.WEIXIN_CIRCLE) {
                                val shareTip = findViewById<TextView>(R.id.wx_share_tip)
                                shareTip.text = "分享${getMediaName(share)}成功"
                                shareTip.visibility = View.VISIBLE
                                handler.sendEmptyMessageDelayed(196609, 6000)
                            } else {
                                toast.show("分享${getMediaName(share)}成功")
                            }
                        }

                        override fun onError(share: SHARE_MEDIA?, throwable: Throwable?) {
                            toast.show("分享${getMediaName(share)}失败")
                        }

                        override fun onCancel(share: SHARE_MEDIA?) {
                            toast.show("分享${getMediaName(share)}取消")
                        }

                        override fun onStart(share: SHARE_MEDIA?) {

                        }

                    }
            )
            // Every branch except Weibo on API 26 logs a share_dialog analytics event with the
            // platform name before acting.
            when (v.id) {
                R.id.share_wechat -> {
                    Analytics.logEvent("share_dialog", mapOf("share_name" to "微信"))
                    // Without the WeChat client installed, no share starts and only a toast is
                    // shown.
                    if (umengAPI.isInstall(activity, SHARE_MEDIA.WEIXIN)) {

                        // The mini program card carries the hotel link, the avatar thumbnail, the
                        // name, an address and phone description, and the page path from mini_url.
                        val myMin = UMMin("https://www.stay.example/hotel/${hotel.code}")
                        myMin.setThumb(UMImage(context, hotel.avatar))
                        myMin.title = hotel.name
                        myMin.description = "酒店地址: ${hotel.address} , 酒店电话: ${hotel.tel}"
                        myMin.path = hotel.mini_url //小程序页面路径
                        myMin.userName = "gh_xxxxxxxxxxxx"

                        shareAction.setPlatform(SHARE_MEDIA.WEIXIN).withMedia(myMin).share()
                    } else {
                        toast.show("未安装微信客户端")
                    }
                }
                R.id.share_sms -> {
                    Analytics.logEvent("share_dialog", mapOf("share_name" to "短信"))
                    shareAction.setPlatform(SHARE_MEDIA.SMS).withText(text).share()
                }
                R.id.share_circle -> {
                    Analytics.logEvent("share_dialog", mapOf("share_name" to "朋友圈"))
                    // Moments is checked against the WEIXIN client because Moments is posted
                    // through it. A non-empty mini_share image is shared alone, and otherwise the
                    // web link card is used.
                    if (umengAPI.isInstall(activity, SHARE_MEDIA.WEIXIN)) {
                        shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        if (hotel.mini_share.isNullOrEmpty()) {
                            shareAction.withMedia(web).share()
                        } else {
                            val img = UMImage(context, hotel.mini_share)
                            shareAction.withMedia(img).share()

                        }
                    } else {
                        toast.show("未安装微信客户端")
                    }
                }
                R.id.share_sina -> {
                    // The equality check matches only API 26, where a failure toast appears with
                    // no share attempt and no analytics event. Levels 25 and 27 take the normal
                    // path.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                        toast.show("微博分享失败")
                    } else {
                        Analytics.logEvent("share_dialog", mapOf("share_name" to "微博"))
                        shareAction.setPlatform(SHARE_MEDIA.SINA).withMedia(web).share()
                    }
                }
                R.id.share_email -> {
                    Analytics.logEvent("share_dialog", mapOf("share_name" to "邮件"))
                    shareAction.setPlatform(SHARE_MEDIA.EMAIL).withText(text).share()
                }
                // Copies only the link and bypasses the share SDK entirely.
                R.id.share_copy -> {
                    Analytics.logEvent("share_dialog", mapOf("share_name" to "复制"))
                    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("text", "https://www.stay.example/hotel/${hotel.code}")
                    clipboardManager.primaryClip = clipData
                    toast.show("复制到粘贴板")
                }
            }
        }

    }

    /**
     * Property initializers and init blocks run in textual order, so this view already exists when
     * the init block below uses it.
     */
    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_share, null, false)

    init {
        // The color string is ARGB with zero alpha, so it is fully transparent.
        setBottomStyle("#00ffffff")
        setContentViews(view)

        //取消
        view.findViewById<View>(R.id.share_cancel).setOnClickListener { dismiss() }
        //设置点击监听
        val clickLis = ShareClickListener()
        // All six buttons share one listener, which tells them apart by view id.
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(clickLis)
        view.findViewById<View>(R.id.share_circle).setOnClickListener(clickLis)
        view.findViewById<View>(R.id.share_sms).setOnClickListener(clickLis)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(clickLis)
        view.findViewById<View>(R.id.share_email).setOnClickListener(clickLis)
        view.findViewById<View>(R.id.share_copy).setOnClickListener(clickLis)
    }

}
