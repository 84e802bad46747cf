/*
 * Uses the same 0.9 over-flip threshold as plain pull-to-refresh, but a release loads more items
 * for the section instead of refreshing it.
 */
package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FeedUpdater

class PullRefreshWithNextPageListener(private val page: PullToRefreshPage, private val sectionPage: SectionPage) : FlipView.OverFlipListener {
    override fun onOverFlipMove(progress: Float) {
        page.willRefresh = progress > 0.9f
    }

    override fun onOverFlipRelease(progress: Float) {
        val refresh = (progress > 0.9f)
        if (refresh) {
            FeedUpdater.loadMoreForSection(sectionPage.section, false)
            // Flips forward only when the paginator reports another page, for example from page
            // index 3 to 4; otherwise the user stays on the current page.
            if (sectionPage.paginator.hasNextPage()) {
                sectionPage.pager.flipToPage(sectionPage.pager.currentPageIndex + 1, true)
            }
        }
    }
}
