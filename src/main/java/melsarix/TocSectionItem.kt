/*
 * Wraps one TocSection as a single item in the grid's backing list.
 */
package melsarix

import flipboard.model.TocSection

class TocSectionItem (
    val section: TocSection
)
