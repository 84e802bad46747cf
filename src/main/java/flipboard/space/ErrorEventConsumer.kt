/*
 * Handles a failed feed update: shows a generic error snackbar for the page, then logs the
 * attached throwable, if any, to the crash reporter.
 */
package flipboard.space

import android.view.View
import flipboard.core.R
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import app.ads2.CrashlyticsLogger
import app.ads2.SnackbarHelper

internal class ErrorEventConsumer(
    private val view: View,
    private val page: TopicSpacePage
) :
    Consumer<Section.FeedUpdate.Failed> {
    override fun accept(errorEvent: Section.FeedUpdate.Failed) {
        SnackbarHelper.showSnackbar(this.view, this.page.activity, R.string.something_wrong_error_message, -1)
        val exception: Throwable? = errorEvent.exception
        // The snackbar appears even without an exception; only the logging is skipped.
        if (exception != null) {
            CrashlyticsLogger.logException(exception, "Error occurred during feed processing")
        }
    }
}
