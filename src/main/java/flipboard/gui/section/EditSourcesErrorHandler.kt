/*
 * Reacts to a failed source edit by logging an edit_sources usage event from the overflow menu
 * with the given origin, then showing a short error toast on the activity.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util2.AndroidUtils

/**
 * Handles failure for editing sources
 */
internal class EditSourcesErrorHandler(
    private val section: Section,
    private val origin: String,
    private val activity: FlipboardActivity
) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // The trailing 0 is the value logged on failure, where the success handler passes 1.
        MagazineActions.logEditEvent(
            section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, origin, 0
        )
        AndroidUtils.showShortToastRes(activity, R.string.edit_magazine_error_message)
    }
}
