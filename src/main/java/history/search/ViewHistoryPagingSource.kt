/*
 * Loads pages of view history for Paging from ViewHistoryDao, using the search query when one is
 * set and the unfiltered query otherwise. The sign of the Long key picks the direction, and each
 * page's first and last timestamps become the keys for the pages on either side.
 */
package history.search

import androidx.paging.PagingSource
import androidx.paging.PagingState
import flipboard.history.ViewHistoryEntity

class ViewHistoryPagingSource(
    private val viewHistoryDao: ViewHistoryDao,
    private var searchString: String?
) : PagingSource<Long, ViewHistoryEntity>() {

    /**
     * The paging key is:
     *
     * - the negative of a timeViewed timestamp, if requesting results newer than that timestamp.
     * - the timeViewed timestamp itself, if requesting results older than that timestamp.
     */
    override suspend fun load(
        params: LoadParams<Long>
    ): LoadResult<Long, ViewHistoryEntity> {
        return try {
            // With no key, -1 becomes timeViewed 1 with isNewerThan true, so the first load asks
            // for entries newer than one second.
            var timeViewed = params.key ?: -1
            val query = searchString
            var isNewerThan = false
            if (timeViewed < 0) {
                timeViewed *= -1
                isNewerThan = true
            }
            val viewHistory = if (query == null)
                viewHistoryDao.getViewHistory(timeViewed, isNewerThan, params.loadSize)
            else viewHistoryDao.getViewHistoryBySearch(
                timeViewed, isNewerThan, query, params.loadSize
            )
            // An empty page yields null keys, which ends paging in both directions.
            LoadResult.Page(
                data = viewHistory,
                prevKey = viewHistory.firstOrNull()?.let { it.timeViewedSeconds * -1 },
                nextKey = viewHistory.lastOrNull()?.timeViewedSeconds
            )
        } catch (exception: Exception) {
            LoadResult.Error(exception)
        }
    }

    override fun getRefreshKey(state: PagingState<Long, ViewHistoryEntity>): Long? {
        // A negative key requests newer results, so a refresh always starts from the newest entries.
        return -1L
    }
}
