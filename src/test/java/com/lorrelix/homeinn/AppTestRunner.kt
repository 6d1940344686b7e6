/*
 * Customizes Robolectric so that the backend replacement lives outside the per-test sandboxes, and
 * so that a cleanup step runs inside the sandbox after each test. The top-level functions below
 * are shared by the test classes. waitFor polls the main looper against a wall-clock deadline, and
 * takeStarted uses it to pick one activity start out of Robolectric's record. settle is not called
 * by tests. The runner's finally block loads it reflectively, so it runs against the sandbox's own
 * copies of ApiFactory and the looper.
 */
package com.lorrelix.homeinn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.lorrelix.homeinn.api.ApiFactory
import okhttp3.OkHttpClient
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.SandboxTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import retrofit2.Retrofit

/**
 * Robolectric with the backend replacement's classes (package `backend`) loaded outside the sandbox, so that one
 * server, started by [backend.SharedBackend], serves every test class. After each test (passed or not) it runs
 * [settle] in the test's sandbox.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Keeps the default instrumentation and only adds the exclusion. Classes under "backend." are
     * then loaded by the parent loader, and their static fields are shared across sandboxes.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod?): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("backend.").build()

    override fun getHelperTestRunner(bootstrappedTestClass: Class<*>): SandboxTestRunner.HelperTestRunner =
        object : RobolectricTestRunner.HelperTestRunner(bootstrappedTestClass) {
            override fun methodBlock(method: FrameworkMethod): Statement {
                val test = super.methodBlock(method)
                return object : Statement() {
                    override fun evaluate() = try { test.evaluate() } finally {
                        // The file's top-level functions compile into the class AppTestRunnerKt.
                        // Loading it through the bootstrapped class's loader runs settle in the
                        // same sandbox as the test. If settle throws, its exception replaces the
                        // test's.
                        bootstrappedTestClass.classLoader.loadClass("com.lorrelix.homeinn.AppTestRunnerKt").getMethod("settle").invoke(null)
                    }
                }
            }
        }
}

/** Runs the main looper until [done] holds (HTTP answers arrive on OkHttp's threads, then post to it), or fails. */
fun waitFor(what: String, timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs only tasks already due and never advances the looper clock. Delays wait for the
        // real sleep below.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // The deadline is checked after the condition, so a condition that becomes true at the
        // last moment still passes. At least one idle always runs.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * Waits until a screen of the test starts [cls] and takes that start. Robolectric keeps every start, those made for a
 * result too, and gives the newest first: the starts taken on the way (an earlier step's screen) are dropped, so the
 * next screen is never built from a stale intent.
 */
fun takeStarted(cls: Class<out Activity>): Intent {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    var found: Intent? = null
    waitFor("${cls.simpleName} to start") {
        // Takes starts one at a time and drops each one that does not match cls. When the record
        // is empty, break exits the loop, the lambda answers false, and waitFor retries after
        // sleeping. Starts made after a match are left in place.
        while (found == null) found = (app.nextStartedActivity ?: break).takeIf { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

/**
 * Run by [AppTestRunner] after each test: waits until the app's HTTP calls have ended, so that every answer is posted
 * to this test's main looper, which Robolectric then empties. An answer posted later would run in the next test
 * (a screen saving its user and token there, say).
 */
fun settle() {
    // Reads ApiFactory's private static field. A null means the test never built a client, so
    // there is nothing to wait for.
    val retrofit = ApiFactory::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(null) as Retrofit? ?: return
    val calls = (retrofit.callFactory() as OkHttpClient).dispatcher()
    val end = System.currentTimeMillis() + 30_000
    // Counts queued calls as well as running ones. A call still waiting for a thread would
    // otherwise be missed. Polls every 5 ms for up to 30 s.
    while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
        check(System.currentTimeMillis() < end) { "timed out waiting for the test's HTTP calls to end" }
        Thread.sleep(5)
    }
}
