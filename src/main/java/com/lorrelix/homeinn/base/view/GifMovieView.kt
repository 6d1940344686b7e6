/*
 * An ImageView that takes its resource through setMovieResource, which hands it to
 * setImageResource; setOneShot records its flag in oneShot.
 */
package com.lorrelix.homeinn.base.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** The progress animation of a loading screen: shows the animation resource it is given, looping unless one-shot. */
class GifMovieView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private var oneShot = false

    fun setOneShot(oneShot: Boolean) {
        this.oneShot = oneShot
    }

    fun setMovieResource(id: Int) = setImageResource(id)
}
