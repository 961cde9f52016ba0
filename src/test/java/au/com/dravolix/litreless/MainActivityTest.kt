/*
 * Robolectric tests that drive MainActivity through its lifecycle and check what both plugins send
 * back to the web side. Each test posts bridge messages straight into the WebView's androidBridge
 * interface, then drains the plugin threads and main looper to collect the fromNative scripts that
 * result. Two shadows replace service workers and the review factory, which have no provider under
 * Robolectric. Back presses, lifecycle moves, window focus and dialogs are driven through the
 * controller and activity to reach the plugin paths under test.
 */
package au.com.dravolix.litreless

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import androidx.fragment.app.DialogFragment
import com.getcapacitor.MessageHandler
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** Test-only shadow: Robolectric has no WebView provider, so service workers are left alone. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    /**
     * Returns a controller whose settings getter throws and whose client setter ignores the
     * client.
     */
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings() = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** Test-only shadow standing in for the Play Store: the review library's fake. */
@Implements(ReviewManagerFactory::class)
class FakeReviews {
    /**
     * Only applied where a test names it in its own Config.
     */
    companion object {
        @JvmStatic @Implementation
        fun create(context: Context) = FakeReviewManager(context)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoServiceWorkers::class])
class MainActivityTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity.bridge.webView)

    @Before
    fun start() {
        // Must run before setup, which drives onCreate, where the bridge creates its WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            versionName = "130.0"
            packageName = "com.google.android.webview"
        })
        controller.setup()
        drain()
    }

    /** Runs the plugin threads and the main looper; returns the plugin results sent to the web side meanwhile. */
    private fun drain(): List<String> {
        val scripts = mutableListOf<String>()
        val main = shadowOf(Looper.getMainLooper())
        while (true) {
            // Idles every non-main looper first, so plugin threads post their results to main
            // before main is checked.
            ShadowLooper.getAllLoopers().filter { !it.isCurrentThread }.forEach { shadowOf(it).idle() }
            // Stops only when background loopers are drained and main has nothing queued.
            if (main.isIdle) return scripts
            val last = webView.lastEvaluatedJavascript
            main.runOneTask()
            // Compares by identity, so two equal scripts in a row still count twice; two back
            // presses give two backButton entries.
            webView.lastEvaluatedJavascript.let { if (it !== last && "fromNative" in it) scripts += it }
        }
    }

    /** Posts what native-bridge.js posts; a listener's callbackId is its event's name. */
    private fun call(plugin: String, method: String, options: String = "{}", id: String = "1"): List<String> {
        (webView.getJavascriptInterface("androidBridge") as MessageHandler)
            .postMessage("""{"callbackId":"$id","pluginId":"$plugin","methodName":"$method","options":$options}""")
        // Results from the posted call and anything else queued meanwhile all come back together.
        return drain()
    }

    /**
     * The callbackId is the event name, so later results can be matched by searching for that
     * name.
     */
    private fun listen(plugin: String, event: String) = call(plugin, "addListener", """{"eventName":"$event"}""", event)

    /**
     * single() fails the test unless exactly one result comes back.
     */
    private fun review() = call("FuelnoroExperience", "requestReview").single()

    private fun back() = activity.onBackPressedDispatcher.onBackPressed()

    @Test
    fun startsWithBothPluginsLoaded() {
        assertNotNull(activity.bridge.getPlugin("FuelnoroBack"))
        assertNotNull(activity.bridge.getPlugin("FuelnoroExperience"))
    }

    @Test
    fun backGoesOnlyToTheWebSideWhileItListens() {
        listen("FuelnoroBack", "backButton")
        back()
        back()
        // Both presses reached the web side and neither finished the activity.
        assertEquals(2, drain().count { "backButton" in it })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithoutListenerFallsThroughOnce() {
        // With no listener, the default back handling finishes the activity.
        back()
        assertTrue(activity.isFinishing)
        listen("FuelnoroBack", "backButton")
        back()
        // Only the press after the listener was added produces an event.
        assertEquals(1, drain().count { "backButton" in it })
    }

    @Test
    fun exitAppMovesTheTaskToBack() {
        shadowOf(activity).setIsTaskRoot(false)
        assertTrue("\"success\":true" in call("FuelnoroBack", "exitApp").single())
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backgroundEventsFollowStopAndReturn() {
        listen("FuelnoroExperience", "backgroundEnter")
        listen("FuelnoroExperience", "backgroundReturn")
        // Pause alone is not enough; the stop produces exactly one backgroundEnter.
        controller.pause().stop()
        assertTrue("backgroundEnter" in drain().single())
        controller.restart().resume()
        assertTrue("backgroundReturn" in drain().single())
    }

    @Test
    fun backgroundReturnNeedsAStopAndAResumedActivity() {
        listen("FuelnoroExperience", "backgroundReturn")
        // Pausing and resuming without a stop sends nothing.
        controller.pause().resume()
        assertEquals(listOf<String>(), drain())
        // A return after a stop still sends nothing if the activity is paused again before the
        // results are drained.
        controller.pause().stop().restart().resume().pause()
        assertEquals(listOf<String>(), drain())
    }

    @Test
    fun playHapticPerformsTheKindsFeedbackOnly() {
        val decorView = shadowOf(activity.window.decorView)
        for (options in listOf("{}", """{"kind":"buzz"}""")) {
            assertTrue("\"success\":true" in call("FuelnoroExperience", "playHaptic", options).single())
        }
        // Still -1: an empty or unknown kind succeeds without performing any feedback.
        assertEquals(-1, decorView.lastHapticFeedbackPerformed())
        mapOf(
            "success" to HapticFeedbackConstants.CONFIRM,
            "warning" to HapticFeedbackConstants.REJECT,
            "light" to HapticFeedbackConstants.KEYBOARD_TAP
        ).forEach { (kind, feedback) ->
            call("FuelnoroExperience", "playHaptic", """{"kind":"$kind"}""")
            assertEquals(feedback, decorView.lastHapticFeedbackPerformed())
        }
    }

    @Test
    fun requestReviewIsNotRequestedWithoutPlayStore() {
        // Focus is given, but without FakeReviews the real factory runs and no review is
        // requested.
        controller.windowFocusChanged(true)
        assertTrue("\"requested\":false" in review())
    }

    @Test
    @Config(shadows = [FakeReviews::class])
    fun requestReviewLaunchesOnlyOverAResumedUncoveredActivity() {
        // Resumed but not yet focused, so not requested.
        assertTrue("\"requested\":false" in review())
        controller.windowFocusChanged(true)
        assertTrue("\"requested\":true" in review())
        controller.pause()
        assertTrue("\"requested\":false" in review())
        controller.resume()
        DialogFragment().show(activity.supportFragmentManager, null)
        // Lets the dialog show so it covers the activity before the next request.
        drain()
        assertTrue("\"requested\":false" in review())
    }
}
