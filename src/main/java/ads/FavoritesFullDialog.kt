/*
 * Shows an alert that favorites are full, with the board name formatted into its message. The
 * primary action opens the favorites reorder sheet; the secondary button gets no handler here.
 */
package ads

import app.util.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.DialogBuilder
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.toolbox.usage.UsageEvent

fun showFavoritesFullAlert(activity: FlipboardActivity, boardName: String?, callback: (() -> Unit)?) {
    val dialogTitle = activity.getString(R.string.favorites_full_alert_title)
    val dialogMessage = StringFormatter.format(activity.getString(R.string.favorites_full_alert_message_format), boardName)

    val dialog = DialogBuilder.create(activity, dialogTitle, dialogMessage)
    // The callback is not run by this dialog; it is handed to the reorder sheet.
    dialog.setPrimaryActionResId(R.string.favorites_full_edit_home_button_title) { FavoritesReorderSheet(activity, UsageEvent.MethodEventData.favorites_full, callback).show() }
    dialog.setSecondaryActionResId(R.string.not_now_button)
    dialog.show()
}
