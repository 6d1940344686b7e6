/*
 * Keeps the RecyclerView it is attached to, so that start can later find the current snap target,
 * work out the remaining distance with the PagerSnapHelper logic, and smooth-scroll the list onto
 * that card.
 */
package com.lorrelix.homeinn.view

import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView

/**
 * Snaps a horizontal list one card at a time; [start] brings the list to rest on a card.
 */
class PagerSnapper : PagerSnapHelper() {
    private var recyclerView: RecyclerView? = null

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        super.attachToRecyclerView(recyclerView)
        // Stored after super attaches, so start works on the same list; a null clears it, and
        // start then does nothing.
        this.recyclerView = recyclerView
    }

    fun start() {
        val list = recyclerView ?: return
        // Posted so the snap view is looked up after pending layout has run.
        list.post {
            val manager = list.layoutManager ?: return@post
            val snapView = findSnapView(manager) ?: return@post
            val distance = calculateDistanceToFinalSnap(manager, snapView) ?: return@post
            // A zero distance means the list already rests on a card.
            if (distance[0] != 0 || distance[1] != 0) list.smoothScrollBy(distance[0], distance[1])
        }
    }
}
