/*
 * Row data listing the section links for a publisher grid.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

internal class PublisherGridRowItem(val sectionLinks: List<ValidSectionLink>) : RowItem(TvHomeAdapter.Companion.ViewType.PUBLISHER_GRID_ROW)
