package flipboard.model

import base.BaseModel
import flipboard.gui.PopoverWindow

/**
 * A user communication (education screen, tooltip, dialog, snackbar or toast) as the server's
 * edu endpoint sends it, or as the app's own catalog builds it. The catalog names the buttons
 * primary/secondary; they are read as accept/close.
 */
class UserCommsItem(
    val id: String,
    val type: UserCommsType?,
    val title: String?,
    message: String?,
    displayType: UserCommsDisplayType?,
    primaryButton: String?,
    primaryAction: UserCommsAction?,
    secondaryButton: String?,
    val pages: List<UserCommsPage>?,
    hintDirection: PopoverWindow.Orientation? = null,
    /** Snackbar duration in ms (Snackbar.LENGTH_LONG when not given). */
    val displayMs: Int = 0
) : BaseModel() {
    val description: String? = message
    val displayStyleType: UserCommsDisplayType? = displayType
    val acceptButtonTitle: String? = primaryButton
    val acceptButtonAction: UserCommsAction? = primaryAction
    val closeButtonTitle: String? = secondaryButton
    val orientation: PopoverWindow.Orientation? = hintDirection

    /** An item the app can show: it has an id and a known kind and display style. */
    fun isValid(): Boolean = !id.isNullOrEmpty() && type != null && displayStyleType != null
}
