package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Holds the activity, section and navigation origin, plus promoted-item and scrolling flags
 */
class SectionNavigationArgs @JvmOverloads constructor(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isPromotedItem: Boolean = false,
    val isScrolling: Boolean = false
)
