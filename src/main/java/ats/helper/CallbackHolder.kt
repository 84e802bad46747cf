package ats.helper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.util3.logDebug

/**
 * Follows the app process between foreground and background (registered on the process
 * lifecycle), so downloads can tell whether the app is in use.
 */
internal class CallbackHolder : DefaultLifecycleObserver {
    @Volatile
    var isInForeground: Boolean = false
        private set

    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
        logDebug(this, "App in foreground.")
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
        logDebug(this, "App in background.")
    }
}
