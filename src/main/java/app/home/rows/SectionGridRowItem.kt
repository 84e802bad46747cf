/*
 * Row data listing the section links for a section grid.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

internal class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : RowItem(TvHomeAdapter.Companion.ViewType.SECTION_GRID_ROW)
