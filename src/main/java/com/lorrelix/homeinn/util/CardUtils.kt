/*
 * Helpers for the card screens. createCardViews builds one TextView per user_level_name entry, in
 * array order, and uses only the inflater's context. The festival and id checks are passed
 * straight through. sign formats each of MD5's 16 digest bytes as two hex digits, 32 characters in
 * all.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.base.util.FestivalUtils
import java.security.MessageDigest

/** Helpers of the member card, room card and quick-wifi screens. */
object CardUtils {
    /** The member level cards, one a level (0 to 4): plain placeholders naming the level. */
    @JvmStatic fun createCardViews(inflater: LayoutInflater): Array<View>? =
            inflater.context.resources.getStringArray(R.array.user_level_name).map { TextView(inflater.context).apply { text = it } as View }.toTypedArray()

    @JvmStatic fun isFestival(): Boolean = FestivalUtils.isFestival()
    /**
     * isValid makes the same check as AppUtils.isValidIdCard.
     */
    @JvmStatic fun isValid(code: String?): Boolean = Utils.isValidIdCard(code)
    /** The id number as the room-card page takes it: Base64 of its UTF-8 text. */
    @JvmStatic fun formatCode(code: String?): String = Utils.encode(code)

    /** MD5 (lower-case hex) of [text]. */
    @JvmStatic fun sign(context: Context, text: String): String =
            MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
