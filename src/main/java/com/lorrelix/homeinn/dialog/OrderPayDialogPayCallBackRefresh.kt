/*
 * Function object whose invocation reloads data through payCallBack's owner.
 */
package com.lorrelix.homeinn.dialog

internal class OrderPayDialogPayCallBackRefresh(private val payCallBack: PayCallBackListener): () -> Unit {
    override fun invoke() {
        payCallBack.owner.loadData()
    }

}
