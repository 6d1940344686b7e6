/*
 * Click callback that ignores the position until setItemClick replaces it.
 */
package com.lorrelix.homeinn.view

internal object DefaultItemClickListener : Function1<Int, Unit> {
    override fun invoke(position: Int) {}
}
