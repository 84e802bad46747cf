package flipboard.gui.section

import io.reactivex.rxjava3.functions.Function
import flipboard.model.SidebarGroup

/**
 * Hands the sidebar groups and the item list to the switcher, then returns that same list
 */
internal class SidebarGroupsMapper(
    private val fastSectionSwitcher: FastSectionSwitcher,
    private val items: MutableList<ViewTypedItem>
) : Function<List<SidebarGroup>, List<ViewTypedItem>> {

    override fun apply(sidebarGroups: List<SidebarGroup>): List<ViewTypedItem> {
        with(fastSectionSwitcher) { items.addSidebarGroups(sidebarGroups) }
        return items
    }
}
