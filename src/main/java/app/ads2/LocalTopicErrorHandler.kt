/*
 * Turns any error from the local-topic load into a FeedLoadException and closes the picker. It
 * then either starts the Play services resolution flow or shows a location error. The resolution
 * result returns to the activity under LocationHelper.REQUEST_CODE_LOCATION_SETTINGS.
 */
package app.ads2

import ui.dialog2.TopicPickerDialog
import com.google.android.gms.common.api.ResolvableApiException
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeoutException

internal class LocalTopicErrorHandler(private val picker: TopicPickerDialog, private val topic: String, private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        handleError(throwable)
    }

    fun handleError(throwable: Throwable) {

        // The default type is LOCAL_TOPIC_ERROR, and timeouts become LOCAL_TOPIC_TIMEOUT. An
        // incoming FeedLoadException is kept as is, so its own type and cause survive.
        var methodException = FeedLoadException(FeedLoadException.ErrorType.LOCAL_TOPIC_ERROR, throwable)
        when (throwable) {
            is TimeoutException -> {
                methodException = FeedLoadException(FeedLoadException.ErrorType.LOCAL_TOPIC_TIMEOUT, throwable)
            }
            is FeedLoadException -> {
                methodException = throwable
            }
        }
        // The isShowing check skips dismissing a picker that has already closed.
        if (picker.isShowing) {
            picker.dismiss()
        }
        // Only a resolvable cause leads to the system resolution dialog, and an alert enter event
        // is logged before it opens.
        if (methodException.exception is ResolvableApiException) {
            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, topic)
            enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)
            enterEvent.submit(true)
            (methodException.exception as ResolvableApiException).startResolutionForResult(
                    activity,
                    LocationHelper.REQUEST_CODE_LOCATION_SETTINGS
            )
        } else {
            LocationHelper.showLocationErrorFrom(activity, methodException, topic)
        }

    }
}
