package com.lorrelix.homeinn.activity

import android.view.View

/**
 * Stateless, so a single shared instance is used through instance.
 */
internal class NoOpClickListener private constructor() : View.OnClickListener {

    override fun onClick(v: View) {

    }

    companion object {
        private val INSTANCE = NoOpClickListener()

        val instance: NoOpClickListener
            get() = INSTANCE
    }

}
