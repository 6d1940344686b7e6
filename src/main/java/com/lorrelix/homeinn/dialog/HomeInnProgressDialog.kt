/*
 * Shows a full-screen, non-cancelable loading dialog whose animated GIF comes either from a
 * locally stored feature file or from the bundled default drawable. The init block sizes the
 * content to the display's pixel dimensions and turns off both kinds of cancellation. onCreate
 * runs when the dialog is first shown; it reads the feature JSON from PreferenceManager and picks
 * the image. show() does nothing while the owning activity is finishing.
 */
package com.lorrelix.homeinn.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils

import java.io.File
import java.util.Calendar

class HomeInnProgressDialog(context: Context) : Dialog(context, R.style.AppDialog_Progress) {

    private var mContext = context

    init {
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The default display's metrics give the full screen width and height, so the content view
        // fills the screen instead of wrapping its layout.
        windowManager.defaultDisplay.getMetrics(dm)
        val params = ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels)

        setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_progress, null), params)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    /**
     * This sets back-key and touch-outside cancellation together, unlike the init defaults, which
     * turn both off.
     */
    fun cancelable(isCancelable: Boolean): HomeInnProgressDialog {
        setCancelable(isCancelable)
        setCanceledOnTouchOutside(isCancelable)
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val progressImageView = findViewById<ImageView>(R.id.progress)

        var jsonObject: JsonElement?
        try {
            // Any exception during the read or the parse, including a malformed stored value, sets
            // the value to null and so falls back to the default animation.
            jsonObject = JsonParser().parse(PreferenceManager(mContext).feature)
        } catch (e: Exception) {
            jsonObject = null
        }

        val calendar = Calendar.getInstance()

        // Show the configured feature animation while its date range is active, otherwise the default one
        if (jsonObject != null && jsonObject.isJsonObject
                && jsonObject.asJsonObject.has("start_date")
                && jsonObject.asJsonObject.get("start_date").isJsonPrimitive
                && jsonObject.asJsonObject.get("start_date").asString.isNotEmpty()
                && jsonObject.asJsonObject.has("end_date")
                && jsonObject.asJsonObject.get("end_date").isJsonPrimitive
                && jsonObject.asJsonObject.get("end_date").asString.isNotEmpty()
                && jsonObject.asJsonObject.has("file_path")
                && calendar.after(Utils.parseDate(jsonObject.asJsonObject.get("start_date").asString, "yyyy-MM-dd"))
                && calendar.before(Utils.parseDate(jsonObject.asJsonObject.get("end_date").asString, "yyyy-MM-dd"))
                && jsonObject.asJsonObject.get("file_path").isJsonPrimitive
                && jsonObject.asJsonObject.get("file_path").asString.isNotEmpty()
                && File(jsonObject.asJsonObject.get("file_path").asString).isFile) {
            // This branch is reached only when start_date, end_date and file_path are non-empty
            // primitives, the date checks pass and file_path names an existing regular file.
            Glide.with(mContext).asGif().load(jsonObject.asJsonObject.get("file_path").asString).into(progressImageView)
        } else {
            Glide.with(mContext).asGif().load(R.drawable.normal_progress).into(progressImageView)
        }

    }

    override fun show() {
        // The context must be an Activity, or this cast throws a ClassCastException.
        if (!(mContext as Activity).isFinishing) {
            super.show()
        }
    }
}
