/*
 * Re-applies the current search text and sort order, switching the filter to social sources only.
 */
package app.sections

import app.ads2.ActionListItemViewHolder

class ShowSocialSourcesAction(val tocComponent: TocComponent): Function1<ActionListItemViewHolder, Unit>{
    override fun invoke(holder: ActionListItemViewHolder) {
        tocComponent.applySectionFilter(TocComponent.SectionFilter.SOCIAL_SOURCES, tocComponent.model.searchText, tocComponent.model.sortOrder, true)
    }
}
