/*
 * Menu rows: a resource-id title, or a section with a favorite flag.
 */
package flipboard.gui.board

import flipboard.service.Section

internal sealed class MenuItem2 {
    class TitleItem(val titleRes: Int) : MenuItem2()
    class SectionMenuItem(val section: Section, val isFavorite: Boolean) : MenuItem2()
}
