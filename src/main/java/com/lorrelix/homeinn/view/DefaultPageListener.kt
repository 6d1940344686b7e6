/*
 * Page-change callback that ignores the position until setPageListener replaces it.
 */
package com.lorrelix.homeinn.view

internal object DefaultPageListener : Function1<Int, Unit> {
    override fun invoke(position: Int) {}
}
