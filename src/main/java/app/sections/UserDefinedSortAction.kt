/*
 * Re-applies the current section filter and search text, switching the sort order to user-defined,
 * when this action-list item runs.
 */
package app.sections

import app.ads2.ActionListItemViewHolder

class UserDefinedSortAction(private val tocComponent: TocComponent): Function1<ActionListItemViewHolder, Unit>{
    override fun invoke(holder: ActionListItemViewHolder) {
        tocComponent.applySectionFilter(tocComponent.model.sectionFilter, tocComponent.model.searchText, TocComponent.SortOrder.USER_DEFINED, true)
    }
}
