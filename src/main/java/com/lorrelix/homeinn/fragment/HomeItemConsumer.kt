package com.lorrelix.homeinn.fragment

import com.lorrelix.homeinn.model.HomeItem

/**
 * Callback that ignores the given item.
 */
internal object HomeItemConsumer  : (HomeItem) -> Unit {
    /**
     * Does nothing. invoke forwards here, so the object serves as a (HomeItem) -> Unit.
     */
    fun consume(item: HomeItem) {}
    override fun invoke(item: HomeItem) = consume(item)
}
