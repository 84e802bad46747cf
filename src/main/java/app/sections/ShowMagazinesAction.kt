/*
 * Re-applies the current search text and sort order, switching the filter to magazines only.
 */
package app.sections

import app.ads2.ActionListItemViewHolder

class ShowMagazinesAction(val tocComponent: TocComponent): Function1<ActionListItemViewHolder, Unit>{
    override fun invoke(holder: ActionListItemViewHolder) {
        tocComponent.applySectionFilter(TocComponent.SectionFilter.MAGAZINES, tocComponent.model.searchText, tocComponent.model.sortOrder, true)
    }
}
