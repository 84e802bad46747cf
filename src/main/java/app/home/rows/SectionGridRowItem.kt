/*
 * Row data listing the section links for a section grid.
 */
package app.home.rows

import com.flipboard.data.models.ValidSectionLink

class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>) : RowItem(ViewType.SECTION_GRID_ROW)
