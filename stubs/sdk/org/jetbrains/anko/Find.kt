// Stand-in for anko-commons' View.find (not on Maven Central): findViewById cast to T.
package org.jetbrains.anko

import android.view.View

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T
