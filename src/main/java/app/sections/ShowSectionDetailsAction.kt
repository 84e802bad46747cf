/*
 * Opens the custom feed screen for one section from the table of contents' activity, passing its
 * navFrom value.
 */
package app.sections

import app.customfeed.CustomFeedPresenter
import flipboard.service.Section

class ShowSectionDetailsAction(private val tocComponent: TocComponent,
                               private val section: Section):Function0<Unit>{
    override fun invoke() {
        CustomFeedPresenter.launch(tocComponent.activity, section, tocComponent.navFrom)
    }
}
