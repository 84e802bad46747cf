/*
 * Applies the server's answer to a magazine privacy edit and records the outcome in the shared
 * editFailed ref, the same kind of ref PrivacyEditErrorHandler sets. Local state changes only
 * after the response reports success. The new visibility is then written to the magazine, saved on
 * the current user, the section is refreshed and an edit_privacy event is logged. A failed
 * response changes only the flag and shows an error toast.
 */
package ads

import ads.MagazineActions.logEditEvent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer
import app.util2.AndroidUtils

class PrivacyEditResponseHandler(private val editFailed: Ref.BooleanRef,
                                 private val magazine: Magazine,
                                 private val visibility: MagazineVisibility,
                                 private val activity: FlipboardActivity,
                                 private val section: Section,
                                 private val data: UsageEvent.MethodEventData,
                                 private val tag: String) : Consumer<FlipboardBaseResponse> {
    override fun accept(baseResponse: FlipboardBaseResponse) {
        // On failure the magazine keeps its old visibility, because the assignment below runs only
        // on success.
        if (baseResponse.success) {
            editFailed.element = false
            magazine.magazineVisibility = visibility
            FlipboardManager.instance.currentUser.saveMagazine(magazine)
            AndroidUtils.showShortToastRes(activity, R.string.done_button)
            FeedUpdater.refreshSection(section, true, false)
            logEditEvent(section, UsageEvent.EventDataType.edit_privacy, data,
                tag, 1)
        } else {
            // This handler holds no button, so unlike PrivacyEditErrorHandler it does not flip a
            // toggle back.
            editFailed.element = true
            AndroidUtils.showShortToastRes(activity, R.string.edit_magazine_error_message)
        }
    }
}
