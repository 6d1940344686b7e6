// Stand-in for obfuscated method names that the app calls on Glide's own classes (in no release): extension
// functions handing on to Glide. i() = downloadOnly, g() = asGif, a(..) = placeholder, b(..) / c(..) = error.
package com.bumptech.glide

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.resource.gif.GifDrawable
import java.io.File

fun RequestManager.i(): RequestBuilder<File> = downloadOnly()
fun RequestManager.g(): RequestBuilder<GifDrawable> = asGif()
fun <T> RequestBuilder<T>.a(placeholder: Drawable?): RequestBuilder<T> = placeholder(placeholder)
fun <T> RequestBuilder<T>.a(placeholderId: Int): RequestBuilder<T> = placeholder(placeholderId)
fun <T> RequestBuilder<T>.b(error: Drawable?): RequestBuilder<T> = error(error)
fun <T> RequestBuilder<T>.c(errorId: Int): RequestBuilder<T> = error(errorId)
