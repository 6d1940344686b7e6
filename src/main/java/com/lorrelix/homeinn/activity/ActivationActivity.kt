/*
 * Hosts an activation screen with two tabs, typed input and scanning, and swaps the fragment in
 * the content frame whenever the radio group's checked button changes. onCreate wires the group
 * listener before it checks the input tab, so that check fires the listener and loads the first
 * fragment. It also builds a bottom-styled info dialog once; the options menu's tip item shows it
 * and the dialog's close view dismisses it. setTabsEnabled lets other code lock both tabs at once.
 */
package com.lorrelix.homeinn.activity

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.umeng.analytics.MobclickAgent
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.BaseActivity
import com.lorrelix.homeinn.dialog.HomeInnViewDialog as BottomDialog
import com.lorrelix.homeinn.fragment.ActivationInputFragment
import com.lorrelix.homeinn.fragment.ActivationScanFragment

class ActivationActivity : BaseActivity() {
    /**
     * Read by the companion's showTabFragment through the activity reference; assigned in onCreate
     * before any tab is checked.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * Each tab switch creates a new fragment instance rather than reusing the previous one.
     */
    private var currentFragment: Fragment? = null
    private lateinit var dialog: BottomDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
        setContentView(R.layout.activity_activation)
        // Must be assigned before the input tab is checked below, because that check triggers
        // showTabFragment, which dereferences fragmentManager with !!.
        fragmentManager = supportFragmentManager
        (findViewById<View>(R.id.activation_sel_group) as RadioGroup).setOnCheckedChangeListener { group, checkedId -> showTabFragment(this@ActivationActivity, checkedId) }
        (findViewById<View>(R.id.input_tab) as RadioButton).setChecked(true)
        // Built once here because it is lateinit; onOptionsItemSelected shows it later.
        dialog = BottomDialog(this, R.style.AppDialog_White_Bottom)
            .setBottomStyle()
        val inflate = LayoutInflater.from(this).inflate(R.layout.dialog_activationinfo, null)
        inflate.findViewById<View>(R.id.close)
        // The dialog's own close view dismisses it, so the dialog needs no buttons.
        inflate.findViewById<View>(R.id.close).setOnClickListener { dialog.dismiss() }

        dialog.setContentViews(inflate)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activation, menu)
        // Returning true lets the inflated menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.tip -> {
                // Handled here and reported as consumed; every other item falls through to the
                // base class.
                dialog.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Both tabs are toggled together, so while they are disabled the user cannot switch fragments.
     */
    fun setTabsEnabled(enabled: Boolean) {
        (findViewById<View>(R.id.input_tab) as RadioButton).isEnabled = enabled
        (findViewById<View>(R.id.scan_tab) as RadioButton).isEnabled = enabled
    }

    companion object {
        /**
         * Takes the activity explicitly because companion functions have no instance; an id
         * matching neither tab leaves currentFragment as it was.
         */
        fun showTabFragment(activity: ActivationActivity, checkedId: Int) {
            when (checkedId) {
                R.id.scan_tab -> {
                    activity.currentFragment = ActivationScanFragment()
                }
                R.id.input_tab -> {
                    activity.currentFragment = ActivationInputFragment()
                }
            }
            // commitAllowingStateLoss lets the replace run even after the activity's state has
            // been saved, accepting that the change may be lost if the activity is later restored.
            activity.fragmentManager!!.beginTransaction().replace(R.id.content_frame, activity.currentFragment!!).commitAllowingStateLoss()
        }
    }
}
