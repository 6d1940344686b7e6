package com.lorrelix.homeinn

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BuildSmokeTest {
    @Test
    fun appResourcesLoad() {
        val app: Application = RuntimeEnvironment.getApplication()
        assertEquals("如家", app.getString(R.string.app_name))
    }
}
