package flipboard.gui.section

import flipboard.model.SidebarGroup

/**
 * Hands the sidebar groups and the item list to the switcher, then returns that same list
 */
internal class SidebarGroupsMapper(
    private val fastSectionSwitcher: FastSectionSwitcher,
    private val items: MutableList<ViewTypedItem>
) : ro.f_2<List<SidebarGroup>, List<ViewTypedItem>> {

    override fun apply(sidebarGroups: List<SidebarGroup>): List<ViewTypedItem> {
        fastSectionSwitcher.addSidebarItems(items, sidebarGroups)
        return items
    }
}
