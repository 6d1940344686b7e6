package com.lorrelix.homeinn.activity

import android.graphics.drawable.Drawable

import com.lorrelix.homeinn.drawable.PairedIconDrawable

/**
 * Passes its loaded drawable to the left slot of the shared paired icon.
 */
class LeftIconTarget(private val pairedIcon: PairedIconDrawable) : com.bumptech.glide.e.a.c<Drawable>() {
    override fun a(resource: Drawable, transition: com.bumptech.glide.e.b.b<in Drawable>?) {
        pairedIcon.setLeftIcon(resource)
    }

    /**
     * The paired icon is left unchanged.
     */
    override fun a(placeholder: Drawable?) {

    }
}
