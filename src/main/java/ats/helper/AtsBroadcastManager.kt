package ats.helper

import android.content.Context
import android.content.Intent
import com.selmemex.ats.model.LREvent

/**
 * Tells the app about the SDK's events and errors by broadcasts restricted to the app's own
 * package.
 */
internal class AtsBroadcastManager(private val context: Context) {

    fun sendEvent(event: LREvent) {
        context.sendBroadcast(Intent(ACTION_EVENT).setPackage(context.packageName).putExtra(EXTRA_EVENT, event.name))
    }

    fun sendError(exception: LRAtsException?) {
        context.sendBroadcast(Intent(ACTION_ERROR).setPackage(context.packageName).putExtra(EXTRA_ERROR, exception?.message))
    }

    companion object {
        const val ACTION_EVENT = "com.selmemex.ats.EVENT"
        const val ACTION_ERROR = "com.selmemex.ats.ERROR"
        const val EXTRA_EVENT = "event"
        const val EXTRA_ERROR = "error"
    }
}
