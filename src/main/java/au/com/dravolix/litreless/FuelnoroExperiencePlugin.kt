/*
 * Reports when the app goes to the background and when it comes back, plays haptic feedback by
 * name, and asks Google Play for an in-app review. Two flags order the lifecycle events: a stop
 * sets backgroundToken and sends "backgroundEnter". A later start turns that token into
 * pendingReturn. The next resume consumes pendingReturn and posts "backgroundReturn". The review
 * request checks the activity state twice: once before asking for review info and again when that
 * info arrives.
 */
package au.com.dravolix.litreless

import android.app.Activity
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.play.core.review.ReviewManagerFactory

@CapacitorPlugin(name = "FuelnoroExperience")
class FuelnoroExperiencePlugin : Plugin() {
    /**
     * Only a stop sets this, so a start with no stop before it, such as the first start, never
     * arms pendingReturn.
     */
    private var backgroundToken = false
    /**
     * Only a start that follows a stop arms this, and the next resume consumes it.
     */
    private var pendingReturn = false

    override fun load() {
        backgroundToken = false
        pendingReturn = false
    }

    override fun handleOnStop() {
        super.handleOnStop()
        backgroundToken = true
        // If the app stops again after a start but before a resume, that pending return is
        // dropped.
        pendingReturn = false
        notifyListeners("backgroundEnter", JSObject())
    }

    override fun handleOnStart() {
        super.handleOnStart()
        if (!backgroundToken) return
        backgroundToken = false
        pendingReturn = true
    }

    override fun handleOnResume() {
        super.handleOnResume()
        if (!pendingReturn) return
        pendingReturn = false

        // Notify only if the activity is still resumed once the posted
        // decor view task runs.
        activity?.window?.decorView?.post {
            if (!ownActivityIsResumed()) return@post
            notifyListeners("backgroundReturn", JSObject())
        }
    }

    private fun ownActivityIsResumed(): Boolean {
        val host = activity ?: return false
        if (host.isFinishing || host.isDestroyed) return false
        // RESUMED is the highest lifecycle state, so isAtLeast is true only while the activity is
        // actually resumed.
        return host.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    // The activity counts as obscured when its window has lost focus or a
    // DialogFragment is showing its dialog.
    private fun hasObscuringDialog(host: Activity): Boolean {
        if (!host.hasWindowFocus()) return true
        val fragmentActivity = host as? FragmentActivity ?: return false
        // Checks the fragments now in the support fragment manager; any DialogFragment whose
        // dialog is showing counts as obscuring.
        return fragmentActivity.supportFragmentManager.fragments.any { fragment ->
            (fragment as? DialogFragment)?.dialog?.isShowing == true
        }
    }

    /**
     * Every requestReview outcome is reported through this single "requested" key.
     */
    private fun result(requested: Boolean): JSObject =
        JSObject().put("requested", requested)

    @PluginMethod
    fun playHaptic(call: PluginCall) {
        // With no "kind", the call resolves without feedback; every path in this method resolves
        // and none rejects.
        val kind = call.getString("kind") ?: run {
            call.resolve()
            return
        }
        // For example, "success" on API 30 (R) or later gives CONFIRM, and below that it gives
        // VIRTUAL_KEY, because CONFIRM and REJECT exist only from R.
        val feedback = when (kind) {
            "success" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.VIRTUAL_KEY
            }
            "warning" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            "light" -> HapticFeedbackConstants.KEYBOARD_TAP
            else -> {
                // An unknown kind resolves quietly with no feedback.
                call.resolve()
                return
            }
        }
        val appCompatActivity = activity
        if (appCompatActivity == null) {
            call.resolve()
            return
        }
        appCompatActivity.runOnUiThread {
            appCompatActivity.window.decorView.performHapticFeedback(feedback)
            call.resolve()
        }
    }

    @PluginMethod
    fun requestReview(call: PluginCall) {
        val appCompatActivity = activity
        if (appCompatActivity == null) {
            call.resolve(result(false))
            return
        }

        // The review flow is launched only from a resumed activity with no
        // dialog on top; "requested" reports only that the launch was made.
        appCompatActivity.runOnUiThread {
            if (!ownActivityIsResumed() || hasObscuringDialog(appCompatActivity)) {
                call.resolve(result(false))
                return@runOnUiThread
            }

            try {
                val manager = ReviewManagerFactory.create(appCompatActivity)

                // The checks are repeated when the review info arrives, because the activity may
                // have paused or a dialog may have opened while the request was pending.
                manager.requestReviewFlow().addOnCompleteListener { request ->
                    val canLaunch = request.isSuccessful &&
                        ownActivityIsResumed() &&
                        !hasObscuringDialog(appCompatActivity)

                    if (!canLaunch) {
                        call.resolve(result(false))
                        return@addOnCompleteListener
                    }

                    try {
                        manager.launchReviewFlow(appCompatActivity, request.result)
                        // This resolves right after the launch call returns, without waiting for
                        // the flow's own task to finish.
                        call.resolve(result(true))
                    } catch (_: Exception) {
                        call.resolve(result(false))
                    }
                }
            } catch (_: Exception) {
                // A failure while creating the manager or starting the request still resolves the
                // call, here with false.
                call.resolve(result(false))
            }
        }
    }
}
