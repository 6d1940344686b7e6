package com.lorrelix.homeinn.activity

import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation

/**
 * Click handler that does nothing beyond the tracking hooks. It consumes clicks without action.
 * Stateless, so a single shared instance is used through instance.
 */
internal class NoOpClickListener private constructor() : View.OnClickListener {

    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        VdsAgent.onClick(this, v)
        NBSActionInstrumentation.onClickEventExit()
    }

    companion object {
        private val INSTANCE = NoOpClickListener()

        val instance: NoOpClickListener
            get() = INSTANCE
    }

}
