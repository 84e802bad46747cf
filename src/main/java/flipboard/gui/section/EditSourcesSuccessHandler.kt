/*
 * Reacts to a successful source edit by first handing the boards response to the callback, then
 * logging an edit_sources overflow-menu usage event with the origin, and finally showing a short
 * done toast.
 */
package flipboard.gui.section

import io.reactivex.rxjava3.functions.Consumer
import ads.MagazineActions
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.BoardsResponse
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.util2.AndroidUtils

/**
 * Handles success for editing sources
 */
internal class EditSourcesSuccessHandler(
    private val callback: Function1<BoardsResponse, Unit>,
    private val section: Section,
    private val origin: String,
    private val activity: FlipboardActivity
) : Consumer<BoardsResponse> {

    override fun accept(boardsResponse: BoardsResponse) {
        // The callback runs first, so the caller has the new boards even if logging or the toast
        // throws.
        callback.invoke(boardsResponse)
        // The trailing 1 marks success, where the error handler logs 0.
        MagazineActions.logEditEvent(
            section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, origin, 1
        )
        AndroidUtils.showShortToastRes(activity, R.string.done_button)
    }
}
