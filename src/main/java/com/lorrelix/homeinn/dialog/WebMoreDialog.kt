/*
 * Shows a bottom-sheet menu of actions for a page in a WebView: sharing to social platforms,
 * reloading, copying the link and opening the link outside the app. setWeb must be called before
 * any button is tapped, because every action reads the lateinit webView. setSpc optionally
 * supplies a link, title, content and icon that take priority over the page's own URL and title.
 * Each tap builds a share payload, carries out the action matching the tapped view's id, and then
 * closes the dialog.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.lorrelix.homeinn.R

class WebMoreDialog(context: Context,theme:Int=R.style.AppDialog_tans_Bottom) : HomeInnViewDialog(context,theme) {
    private var view: View = LayoutInflater.from(context).inflate(R.layout.dialog_web_more, null, false)
    private lateinit var webView: WebView
    private var spcU: String? = null
    private var spcT: String? = null
    private var spcC: String? = null
    private var spcI: String? = null
    /**
     * A separate toast dialog, so share results can still be shown after this dialog has closed.
     */
    internal var toast: HomeInnToastDialog

    init {
        setBottomStyle()
        this.toast = HomeInnToastDialog(context)
        setCanceledOnTouchOutside(true)
        setContentViews(view)
    }

    /**
     * All eight action views share one listener instance, which tells them apart by view id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clickListener = ShareClickListener()
        view.findViewById<View>(R.id.web_more_back).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.share_circle).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.share_wechat).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.share_sms).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.share_sina).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.share_email).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.refresh).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.copy).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.jump).setOnClickListener(clickListener)
    }

    fun setWeb(web: WebView) {
        webView = web
    }

    fun setSpc(su: String?, st: String?, sc: String?, si: String?) {
        spcU = su
        spcT = st
        spcC = sc
        spcI = si
    }

    /**
     * Maps the five supported platforms to the display label used in the result toasts; null or
     * any other platform gives an empty label.
     */
    internal fun getMediaName(media: SHARE_MEDIA?): String {
        if (media != null) {
            when (media) {
                SHARE_MEDIA.WEIXIN -> return "微信"
                SHARE_MEDIA.WEIXIN_CIRCLE -> return "朋友圈"
                SHARE_MEDIA.EMAIL -> return "邮箱"
                SHARE_MEDIA.SMS -> return "短信"
                SHARE_MEDIA.SINA -> return "新浪微博"
                else -> {}
            }
        }
        return ""
    }

    /**
     * An inner class, so it reads the override fields and webView at tap time, and a setSpc call
     * made after the dialog is shown still takes effect.
     */
    inner class ShareClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // The dialog must have been built with an Activity context, otherwise this cast throws
            // on every tap, including refresh and copy.
            val activity = mContext as Activity

            val shareAction = ShareAction(activity)
            // A null or empty spcC falls back to the page URL.
            val content = if (spcC!=null && spcC!= "") spcC else webView.url
            val image: UMImage
            val icon = spcI
            if (!icon.isNullOrEmpty()) {
                image = UMImage(context , icon)
            } else {
                image = UMImage(context ,  R.drawable.ic_launcher_share)
            }
            val url: String?
            url = if(webView.url.isNullOrEmpty()) ""  else webView.url
            val web = UMWeb(url)
            web.title =  if (spcT!=null && spcT!= "") spcT else webView.title
            web.thumb = image
            web.description = content

            //定义监听器
            val umShareListener = object : UMShareListener {
                override fun onStart(share_media: SHARE_MEDIA?) {

                }

                override fun onResult(share_media: SHARE_MEDIA?) {

                    toast.show("分享" + getMediaName(share_media) + "成功")
                }

                override fun onError(share_media: SHARE_MEDIA?, throwable: Throwable?) {


                    toast.show("分享" + getMediaName(share_media) + "失败")

                }

                override fun onCancel(share_media: SHARE_MEDIA?) {


                    toast.show("分享" + getMediaName(share_media) + "取消")

                }
            }
            //绑定监听器
            shareAction.setCallback(umShareListener)
            // The WeChat and Moments buttons share the UMWeb card, while the SMS and email buttons
            // send only the content text.
            when ( v.id) {
                R.id.share_circle -> {
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    shareAction.withMedia(web).share()
                }
                R.id.share_wechat -> {
                    shareAction.setPlatform(SHARE_MEDIA.WEIXIN)
                    shareAction.withMedia(web).share()
                }
                R.id.share_sms -> {
                    shareAction.setPlatform(SHARE_MEDIA.SMS)
                    shareAction.withText(content).share()
                }
                // On SDK_INT equal to O the Weibo share is skipped and only a failure toast is
                // shown; every other version shares normally.
                R.id.share_sina -> if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                    shareAction.setPlatform(SHARE_MEDIA.SINA)
                    shareAction.withMedia(web).share()
                }else{
                    toast.show("微博分享失败")
                }
                R.id.share_email -> {
                    shareAction.setPlatform(SHARE_MEDIA.EMAIL)
                    shareAction.withText(content).share()
                }

                R.id.refresh -> webView.reload()
                R.id.copy -> {
                    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData
                    // The spcU override takes priority over the page URL for the copied text.
                    if (!spcU.isNullOrEmpty()) {
                        clip = ClipData.newPlainText("text", spcU)
                    } else {
                        clip = ClipData.newPlainText("text", webView.url)
                    }
                    clipboardManager.primaryClip = clip
                    toast.show("复制到粘贴板")
                }
                R.id.jump -> {
                    //若不存在链接试图唤醒其他应用
                    if (!spcU.isNullOrEmpty() || !webView.url.isNullOrEmpty()){
                       val intent = Intent(Intent.ACTION_VIEW)
                        if (!spcU.isNullOrEmpty()) {
                            intent.data = Uri.parse(spcU)
                            context.startActivity(intent)
                        } else if (webView.url.startsWith("intent://")) {
                            val intent = Intent.parseUri(webView.url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            context.startActivity(intent)
                        }else if(!webView.url.isNullOrEmpty()){
                            intent.data = Uri.parse(webView.url)
                            context.startActivity(intent)
                        }
                    }
                }
            }
            // Runs after every action, so the menu also closes after refresh, copy and a blocked
            // Weibo share.
            dismiss()
        }
    }
}
