/*
 * Routes the system Back action to JavaScript. A callback on the activity's back dispatcher sends
 * each press to any "backButton" listeners, and otherwise lets the default Back handling run.
 * exitApp moves the task to the background instead of finishing the activity.
 */
package au.com.dravolix.litreless

import androidx.activity.OnBackPressedCallback
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FuelnoroBack")
class FuelnoroBackPlugin : Plugin() {

    /**
     * Passing true creates the callback enabled, so it intercepts Back as soon as it is
     * registered.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (hasListeners("backButton")) {
                notifyListeners("backButton", JSObject())
                return
            }

            // No JS listener: fall through to native Back exactly once.
            isEnabled = false
            activity?.onBackPressedDispatcher?.onBackPressed()
            // Turning the callback back on after the synchronous re-dispatch restores interception
            // for the next press.
            isEnabled = true
        }
    }

    override fun load() {
        val appCompatActivity = activity ?: return
        appCompatActivity.runOnUiThread {
            // The activity is passed as lifecycle owner, so the callback stays tied to that
            // activity's lifecycle; registration runs on the UI thread.
            appCompatActivity.onBackPressedDispatcher.addCallback(
                appCompatActivity,
                backCallback
            )
        }
    }

    @PluginMethod
    fun exitApp(call: PluginCall) {
        val appCompatActivity = activity
        if (appCompatActivity == null) {
            call.resolve()
            return
        }
        appCompatActivity.runOnUiThread {
            appCompatActivity.moveTaskToBack(true)
            call.resolve()
        }
    }
}
