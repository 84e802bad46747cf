package jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import flipboard.app.TestFlipboardApplication
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ContentServer
import java.util.TimerTask

/**
 * Drives the app in the tests the way the system would: starts activities from intents (resolved through the
 * manifest), runs the main looper while the app's background work (network to the stand-in server, database)
 * goes on, and follows the activities that a screen starts.
 */
object AppDriver {
    val app: TestFlipboardApplication get() = RuntimeEnvironment.getApplication() as TestFlipboardApplication
    val manager: FlipboardManager get() = FlipboardManager.instance
    val server: ContentServer get() = TestFlipboardApplication.server!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts the activity the manifest resolves [intent] to, through create/start/resume. */
    fun start(intent: Intent): Activity {
        val info = app.packageManager.resolveActivity(intent, 0) ?: throw AssertionError("no activity for $intent")
        val name = info.activityInfo.targetActivity ?: info.activityInfo.name
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent)
        started.add(controller)
        val activity = controller.setup().get()
        idle()
        return activity
    }

    private val started = ArrayList<ActivityController<out Activity>>()

    /**
     * Ends every activity this test started (pause, stop, destroy), as leaving the app would, so their views and
     * subscriptions to the app's static event buses don't live on into the next test of the same JVM.
     */
    fun closeAll() {
        val controllers = started.reversed()
        started.clear()
        for (controller in controllers) {
            // Activities of an earlier test (one whose class didn't close them) are left alone: Robolectric already
            // reset their environment (receivers, main looper queue), so destroying them now would fail.
            if (controller.get().application === app && !controller.get().isDestroyed) controller.pause().stop().destroy()
        }
        idle()
    }

    /**
     * Ends this test's app as the end of its process would: its user's state sync, still waiting on the app's timer,
     * doesn't fire later into the next test's server (with this test's revision and sections).
     */
    fun endProcess() {
        val user = AppDriver.manager.currentUser
        val syncTimer = UserSession::class.java.getDeclaredField("syncTimer").apply { isAccessible = true }
        (syncTimer.get(user) as TimerTask?)?.cancel()
    }

    /** The launcher's intent for this app. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The next activity that [activity] started, if any. */
    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** Starts [intent] and then every activity each screen starts, up to [hops]; returns the last one that stays. */
    fun follow(intent: Intent, hops: Int = 5): Activity {
        var next: Intent? = intent
        var shown: Activity? = null
        var n = 0
        while (next != null && n++ < hops) {
            val activity = start(next)
            if (!activity.isFinishing) shown = activity
            next = nextStarted(activity)
        }
        return shown ?: throw AssertionError("every activity finished itself")
    }
}
