package flipboard.gui.section

import flipboard.flip.FlipView
import flipboard.service.FeedUpdater

class PullRefreshWithNextPageListener(private val page: PullToRefreshPage, private val sectionPage: SectionPage) : FlipView.PullListener {
    override fun onPullProgress(progress: Float) {
        page.willRefresh = progress > 0.9f
    }

    override fun onPullRelease(progress: Float) {
        val refresh = (progress > 0.9f)
        if (refresh) {
            FeedUpdater.loadMoreForSection(sectionPage.section, false)
            if (sectionPage.paginator.hasNextPage()) {
                sectionPage.pager.setCurrentPage(sectionPage.pager.currentPageIndex + 1, true)
            }
        }
    }
}
