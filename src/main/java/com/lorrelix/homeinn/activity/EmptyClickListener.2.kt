package com.lorrelix.homeinn.activity

import android.view.View

/**
 * No-op click handler; private, so only this file can use it.
 */
private object EmptyClickListener : View.OnClickListener{
    override fun onClick(v: View?) {}
}
