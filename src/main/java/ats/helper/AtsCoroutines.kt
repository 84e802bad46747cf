package ats.helper

import androidx.lifecycle.ProcessLifecycleOwner
import app.util3.logDebug
import app.util3.logError
import app.util3.logInfo
import callback.BloomFilterCallback
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.LREvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes expired deal bloom filters (and their files) when the SDK starts.
 */
internal class CleanupCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            AtsManagerHelper.initializeJob?.join()
            AtsManagerHelper.dealService?.removeExpiredBloomFilters()
        } catch (e: CancellationException) {
            logDebug(scope, "Cleanup has been canceled.")
        } catch (e: Exception) {
            logError(scope, "Cleanup failed. ${e.message}")
        }
    }
}

/**
 * Hands an error to the app.
 */
internal class ReportErrorCoroutine(private val exception: LRAtsException) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AtsManagerHelper.DispatchErrorCoroutine(exception).run()
    }
}

/**
 * Logs an SDK event and hands it to the app.
 */
internal class LogEventCoroutine(private val event: LREvent) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        logInfo(scope, "Event: $event")
        AtsManagerHelper.DispatchEventCoroutine(event).run()
    }
}

/**
 * Registers the process lifecycle listener (on the main thread) and looks up the device's
 * geolocation once, so later consent and country checks find it.
 */
internal class InitialFetchCoroutine : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.Main) {
                AtsManagerHelper.AddLifecycleListenerCoroutine().run()
            }
            if (AtsManagerHelper.geolocationService?.geolocation == null) {
                AtsManagerHelper.geolocationService?.fetchGeolocation()
            }
        } catch (e: CancellationException) {
            logDebug(scope, "Initial fetch has been canceled.")
        } catch (e: Exception) {
            logError(scope, "Initial fetch failed. ${e.message}")
        }
    }
}

/**
 * Downloads the active deals' bloom filters, then reports how far the cache matches them to the
 * waiting callbacks.
 */
internal class SyncBloomFiltersCoroutine(private val callback: BloomFilterCallback?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            AtsManagerHelper.dealService?.removeExpiredBloomFilters()
            AtsManagerHelper.dealService?.syncBloomFilters()
            when (AtsManagerHelper.checkIfDealIdStatusChanged()) {
                DealIDStatus.FULL, DealIDStatus.PARTIAL ->
                    AtsManagerHelper.notifyBloomFilterCallbacks(AtsManagerHelper.bloomFilterStatus, null)
                else -> {
                    // The failure was reported by checkIfDealIdStatusChanged.
                }
            }
        } catch (e: CancellationException) {
            logDebug(scope, "Syncing bloom filters has been canceled.")
        } catch (e: Exception) {
            logError(scope, e.localizedMessage)
            AtsManagerHelper.bloomFilterStatus = BloomFilterSyncStatus.ERROR
            AtsManagerHelper.logEvent(LREvent.SYNC_ERROR)
            AtsManagerHelper.notifyBloomFilterCallbacks(
                null,
                LRAtsException("Unable to sync bloom filters. ${e.localizedMessage ?: "Error occurred."}")
            )
        }
    }
}
