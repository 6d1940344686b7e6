package com.lorrelix.homeinn.home

import android.Manifest
import android.view.View
import com.lorrelix.homeinn.AppTestRunner
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.order.login
import com.lorrelix.homeinn.travel.texts
import com.lorrelix.homeinn.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J25: the Property tab shows the member's benefits and account summary. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class PropertyTest {
    @Test
    fun propertyTabShowsBenefitsAndAccount() {
        val app = RuntimeEnvironment.getApplication()
        login(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_property).performClick()
        // the account summary, then the recommended events and the "more" entries from right_rec
        val user = com.lorrelix.homeinn.data.DataManager(app).currentUser()!! // as the server holds it now
        waitFor("property rows") { texts(main.window.decorView).containsAll(listOf(user.name, "积分 ${user.points}", "周末住两晚", "景点门票")) }
    }
}
