package com.lorrelix.homeinn.activity

import android.graphics.drawable.Drawable

import com.lorrelix.homeinn.drawable.PairedIconDrawable

/**
 * Passes its loaded drawable to the right slot of the shared paired icon.
 */
class RightIconTarget(private val pairedIcon: PairedIconDrawable) : com.bumptech.glide.e.a.c<Drawable>() {
    override fun a(resource: Drawable, transition: com.bumptech.glide.e.b.b<in Drawable>?) {
        pairedIcon.setRightIcon(resource)
    }

    /**
     * The paired icon is left unchanged.
     */
    override fun a(placeholder: Drawable?) {

    }
}
