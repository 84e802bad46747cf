/*
 * A callable that sends an email update request and logs a "tap_send" usage event for the email
 * confirmation prompt. Each emitted result goes to EmailVerifiedConsumer. Any error shows a short
 * generic toast through UpdateEmailErrorHandler.
 */
package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils

class UpdateEmailAction(
    private val email: String,
    private val activity: FlipboardActivity,
    private val sectionId: String?,
    private val navFrom: String?
) : () -> Unit {
    override fun invoke() {
        FlipboardManager.instance.accountService.client.updateEmail(email)
            .observeOnMainThread()
            .subscribeOnIoThread()
            .doOnNext(EmailVerifiedConsumer(activity, email))
            .doOnError(UpdateEmailErrorHandler(activity))
            .subscribe(DisposableObserver())
        // Submitted right after subscribing, so the tap is logged whether or not the request later
        // succeeds.
        with(UsageEvent.create(EventAction.click, EventCategory.general)) {
            set(CommonEventData.method, "tap_send")
            set(CommonEventData.type, "confirm_email")
            set(CommonEventData.section_id, sectionId)
            set(CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * Ignores the error's details and shows the same message for every failure.
     */
    class UpdateEmailErrorHandler(private val activity: FlipboardActivity) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AndroidUtils.showShortToastRes(activity, R.string.something_wrong_error_message)
        }
    }
}
