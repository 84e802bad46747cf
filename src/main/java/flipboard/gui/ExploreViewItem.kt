/*
 * Holds one explore page: its title, group id and the items its list shows.
 */
package flipboard.gui

import flipboard.model.ContentDrawerListItem

internal data class ExploreViewItem(val title: String, val groupId: String, val itemList: List<ContentDrawerListItem>)
