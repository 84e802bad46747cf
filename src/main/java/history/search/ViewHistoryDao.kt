/*
 * Suspending queries for viewed items, bounded by a timeViewed value in either direction and
 * optionally matched against a search string, plus an insert.
 */
package history.search

import flipboard.history.ViewHistoryEntity

interface ViewHistoryDao {
    suspend fun getViewHistory(
        timeViewed: Long, isNewerThan: Boolean, limit: Int
    ): List<ViewHistoryEntity>

    suspend fun getViewHistoryBySearch(
        timeViewed: Long,
        isNewerThan: Boolean,
        searchString: String,
        limit: Int
    ): List<ViewHistoryEntity>

    suspend fun insertViewHistory(historyEntity: ViewHistoryEntity): Long
}
