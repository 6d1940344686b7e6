/*
 * A click listener whose handler ignores every click.
 */
package com.lorrelix.homeinn.activity

import android.view.View

private object SilentClickListener : View.OnClickListener{
    override fun onClick(v: View?) {}
}
