package com.lorrelix.homeinn.dialog

/**
 * Invoking this reloads the dialog held by payCallBack through loadData().
 */
class OrderPayDialogPayCallBackRefresh(private val payCallBack: OrderPayDialogPayCallBack): () -> Unit {
    override fun invoke() {
        payCallBack.dialog.loadData()
    }

}
