/*
 * Scroll view that reports each scroll offset change to one replaceable callback; the default
 * callback is a no-op, so scrolling before a listener is set does nothing.
 */
package com.lorrelix.homeinn.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class MScrollView @JvmOverloads constructor (context: Context,
                                             attrs: AttributeSet? = null,
                                             defStyle: Int = 0) :
    ScrollView(context, attrs, defStyle){

    private var scrollChangeListener: Function4<Int, Int, Int, Int, Unit> = { _, _, _, _ -> }

    public fun setOnScrollChangeListener(ls: Function4<Int, Int, Int, Int, Unit>){
        scrollChangeListener = ls
    }

    override fun onScrollChanged(l: Int, t: Int, ol: Int, ot: Int) {
        super.onScrollChanged(l, t, ol, ot)
        // Runs after the superclass update, passing new x, new y, old x, old y in that order.
        scrollChangeListener.invoke(l,t, ol,ot)
    }

}
