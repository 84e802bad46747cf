/*
 * Re-applies the current search text and sort order, switching the filter to profiles only.
 */
package app.sections

import app.ads2.ActionListItemViewHolder

class ShowProfilesAction(val tocComponent: TocComponent): Function1<ActionListItemViewHolder, Unit>{
    override fun invoke(holder: ActionListItemViewHolder) {
        tocComponent.applySectionFilter(TocComponent.SectionFilter.PROFILES, tocComponent.model.searchText, tocComponent.model.sortOrder, true)
    }
}
