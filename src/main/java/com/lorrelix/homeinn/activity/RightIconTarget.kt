/*
 * Glide target that hands each loaded drawable to the right side of a PairedIconDrawable; clearing
 * the load leaves whatever icon was already set in place.
 */
package com.lorrelix.homeinn.activity

import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrelix.homeinn.drawable.PairedIconDrawable

class RightIconTarget(private val pairedIcon: PairedIconDrawable) : CustomTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        pairedIcon.setRightIcon(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }
}
