/*
 * Lets any part of the app close every registered activity at once through an in-app broadcast.
 * sendQuitBroadcast sends the action restricted to this package. registerQuitReceiver attaches a
 * lifecycle observer that registers a receiver when the activity is created and unregisters it
 * when the activity is destroyed; the receiver finishes that activity. The top-level function and
 * QuitReceiver give Java callers the same two calls.
 */
package app.util2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object AppQuit {

    @JvmStatic
    fun Context.sendQuitBroadcast() {
        // setPackage sends the intent only to receivers in this app.
        sendBroadcast(Intent("flipboard.app.QUIT").setPackage(packageName))
    }

    @JvmStatic
    fun ComponentActivity.registerQuitReceiver() {
        val activity = this
        // Finishes the activity when the quit broadcast arrives while it is alive
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Kept between onCreate and onDestroy so that the same instance is unregistered.
            private var receiver: BroadcastReceiver? = null
            override fun onCreate(owner: LifecycleOwner) {
                receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        activity.finish()
                    }
                }
                // NOT_EXPORTED means only broadcasts from this app reach the receiver. If the
                // observer is added after the activity is already created, the lifecycle still
                // sends onCreate to it, so the receiver is registered in either case.
                ContextCompat.registerReceiver(activity, receiver, IntentFilter("flipboard.app.QUIT"), ContextCompat.RECEIVER_NOT_EXPORTED)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // The null check covers an observer that never saw onCreate.
                receiver?.let { activity.unregisterReceiver(it) }
            }
        })
    }
}

/** Java callers' door to the quit broadcast (`AppQuitKt.sendQuitBroadcast(context)`). */
fun sendQuitBroadcast(context: Context) = with(AppQuit) { context.sendQuitBroadcast() }

/** Registers an activity to finish on the quit broadcast (`QuitReceiver.register(activity)`). */
object QuitReceiver {
    /**
     * Call once per activity instance. Each call adds another observer and another receiver.
     */
    @JvmStatic
    fun register(activity: ComponentActivity) = with(AppQuit) { activity.registerQuitReceiver() }
}
