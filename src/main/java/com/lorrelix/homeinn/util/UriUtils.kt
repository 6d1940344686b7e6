/*
 * Turns a picked image's Intent result into a file path, reading the media store's data column
 * when the URI is not a plain file URI.
 */
package com.lorrelix.homeinn.util

import android.content.Context
import android.content.Intent
import android.provider.MediaStore

object UriUtils {
    /** The file path of a picked image: a file:// URI's path, or the media store's data column. */
    @JvmStatic fun getPath(context: Context, data: Intent?): String? {
        // A missing intent or URI yields null.
        val uri = data?.data ?: return null
        if (uri.scheme == "file") return uri.path
        return try {
            // use closes the cursor; an empty result or any exception from the query gives null.
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) { null }
    }
}
