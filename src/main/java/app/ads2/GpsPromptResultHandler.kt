/*
 * Receives the result of the system GPS prompt, logs an alert exit event for it and restarts the
 * location flow only on success.
 */
package app.ads2

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer

internal class GpsPromptResultHandler(private val source: String, private val activity: FlipboardActivity) : Consumer<Boolean> {
    override fun accept(result: Boolean) {
        onResult(result)
    }

    fun onResult(success: Boolean) {
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, source)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
        // Success is logged as 1 or 0. On false nothing follows the log, so the flow ends here.
        exitEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        exitEvent.submit(true)

        if (success) {
            LocationHelper.startLocationFlow(activity, source)
        }
    }
}
