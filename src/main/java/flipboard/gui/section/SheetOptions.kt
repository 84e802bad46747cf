/*
 * Describes options for a sheet: a title string resource and whether a temporary background is
 * used. The item and section variants default to the share_button title and a temporary
 * background.
 */
package flipboard.gui.section

import androidx.annotation.StringRes
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

sealed class SheetOptions private constructor(@field:StringRes @param:StringRes val sheetTitleResId: Int, val useTemporaryBackground: Boolean) {
    class ItemSheetOptions(val item: FeedItem, @StringRes sheetTitleResId: Int = R.string.share_button, useTemporaryBackground: Boolean = true) : SheetOptions(sheetTitleResId, useTemporaryBackground) {
        /**
         * Gives callers an item-only constructor with the same values as the defaults.
         */
        constructor(item: FeedItem) : this(item, R.string.share_button, true)
    }
    class SectionSheetOptions(val section: Section, @StringRes sheetTitleResId: Int = R.string.share_button, useTemporaryBackground: Boolean = true) : SheetOptions(sheetTitleResId, useTemporaryBackground)
}
