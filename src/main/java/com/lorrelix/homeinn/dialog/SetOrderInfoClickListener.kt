/*
 * A stateless click listener whose onClick ignores every click.
 */
package com.lorrelix.homeinn.dialog

import android.view.View

/*
 * 点击时不做任何处理
 * */
internal object SetOrderInfoClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
