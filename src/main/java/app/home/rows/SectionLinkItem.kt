/*
 * Row item carrying an optional section link and no view type.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

class SectionLinkItem protected constructor() : RowItem(null) {
	var link: ValidSectionLink? = null
		private set
}
