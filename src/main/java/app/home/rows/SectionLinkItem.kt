/*
 * Row item carrying an optional section link, shown as a section row.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

internal class SectionLinkItem protected constructor() : RowItem(TvHomeAdapter.Companion.ViewType.SECTION_ROW) {
	var link: ValidSectionLink? = null
		private set
}
