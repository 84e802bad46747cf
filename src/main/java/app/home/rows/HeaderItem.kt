/*
 * A header row; a null link hides its view-all control.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

internal class HeaderItem(
    val title: String,
    val sectionLink: ValidSectionLink? = null
) : RowItem(TvHomeAdapter.Companion.ViewType.GROUP_HEADER)
