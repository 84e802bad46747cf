/*
 * Acts on whether bloom filters need a refresh. If they do, it syncs at once when automatic sync
 * is enabled, and a missing configuration counts as disabled; otherwise it logs
 * SHOULD_SYNCHRONIZE. With no refresh needed, it logs SYNC_FULL only when
 * needsPlacementApprovalStatic or hasApiKeyStatic is true.
 */
package ats.helper

import app.util3.logInfo
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadSdkSyncCoroutine() {
    val shouldRefreshBloomFilters = needToRefreshBloomFiltersStatic()

    logInfo(this@loadSdkSyncCoroutine, "Should refresh bloom filters: $shouldRefreshBloomFilters")

    if (shouldRefreshBloomFilters) {
        if (configurationService?.getConfiguration()?.syncConfiguration?.isAutomaticSyncEnabled == true) {
            syncBloomFilters(null)
        } else {
            logEventStatic(LREvent.SHOULD_SYNCHRONIZE)
        }
    } else if (needsPlacementApprovalStatic() || hasApiKeyStatic()) {
        logEventStatic(LREvent.SYNC_FULL)
    }
}
