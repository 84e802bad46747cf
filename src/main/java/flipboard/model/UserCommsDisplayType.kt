/*
 * Each JsonName gives the lowercase string the JSON uses for that display style.
 */
package flipboard.model

import json.JsonName

/** How a [UserCommsItem] is displayed. */
enum class UserCommsDisplayType {
    @JsonName("full_screen")
    FULL_SCREEN,
    @JsonName("slide_up_sheet")
    SLIDE_UP_SHEET,
    @JsonName("hint")
    HINT,
    @JsonName("snackbar")
    SNACKBAR,
    @JsonName("toast")
    TOAST
}
