/*
 * Reads layout and id pairs from a resource table and inflates each layout once in the app theme.
 * It forces every listed view and its ancestors visible, then measures and lays out the root at
 * 360 by 640 dp. Each view is checked for presence, a non-zero size and visible content. All
 * faults are gathered and reported in one failure rather than stopping at the first.
 */
package com.lorrelix.homeinn.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Every view that the code makes a tap target (the list in view/tap-targets.tsv: layout, id) has a size and shows
 * a word or a picture, in its layout inflated 360dp wide and shown as its code shows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TapTargetsTest {

    private fun sized(v: View) = v.visibility == View.VISIBLE && v.width > 0 && v.height > 0

    /**
     * A TextView needs non-blank text, an ImageView a drawable, and a group passes if any child
     * shows; any other view fails. Button and EditText count as TextView here.
     */
    private fun shows(v: View): Boolean = sized(v) && when (v) {
        is TextView -> !v.text.isNullOrBlank()
        is ImageView -> v.drawable != null
        is ViewGroup -> (0 until v.childCount).any { shows(v.getChildAt(it)) }
        else -> false
    }

    @Test
    fun everyTapTargetHasASizeAndAWordOrAPicture() {
        val app = RuntimeEnvironment.getApplication()
        // Wrapping the app in AppTheme lets the theme attributes used in the layouts resolve.
        val context = android.view.ContextThemeWrapper(app, app.resources.getIdentifier("AppTheme", "style", app.packageName))
        val metrics = app.resources.displayMetrics
        val faults = mutableListOf<String>()
        val rows = javaClass.getResourceAsStream("/view/tap-targets.tsv")!!.bufferedReader().readLines()
            .filter { it.isNotBlank() }.map { it.split('\t') }
        // Rows are grouped by layout file, so a layout listed with three ids is inflated once and
        // its three ids are checked together.
        for ((layout, ids) in rows.groupBy({ it[0] }, { it[1] })) {
            try {
                val parent = FrameLayout(context)
                val root = LayoutInflater.from(context).inflate(
                    app.resources.getIdentifier(layout.removeSuffix(".xml"), "layout", app.packageName), parent, false)
                val views = ids.map { id -> id to root.findViewById<View>(app.resources.getIdentifier(id, "id", app.packageName)) }
                for ((_, view) in views) {
                    var v: View? = view
                    // Makes the view and each ancestor up to the root visible, since code may show
                    // them at run time while the XML hides them.
                    while (v != null) { v.visibility = View.VISIBLE; v = v.parent as? View }
                }
                // A match_parent root gets exactly the 640dp height; any other root gets at most
                // that.
                val heightMode = if (root.layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT)
                    View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST
                // At xhdpi the density is 2, so 360dp becomes 720 px wide and 640dp becomes 1280
                // px high.
                root.measure(View.MeasureSpec.makeMeasureSpec((360 * metrics.density).toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((640 * metrics.density).toInt(), heightMode))
                root.layout(0, 0, root.measuredWidth, root.measuredHeight)
                for ((id, view) in views) when {
                    view == null -> faults += "$layout $id: not in the layout"
                    !sized(view) -> faults += "$layout $id: no size (${view.width}x${view.height})"
                    !shows(view) -> faults += "$layout $id: no word or picture"
                }
            } catch (e: Exception) {
                // A layout that fails to inflate or lay out is recorded as a fault and the loop
                // goes on to the next layout.
                faults += "$layout: not inflated: $e"
            }
        }
        assertTrue("${faults.size} tap targets:\n" + faults.joinToString("\n"), faults.isEmpty())
    }
}
