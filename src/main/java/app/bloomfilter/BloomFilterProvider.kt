/*
 * Keeps a local cache of per-deal Bloom filters in step with the active filters the network
 * provider reports, and reports how complete that cache is. Syncing compares deal IDs and versions
 * between network and cache, writes a metadata row for each new or re-versioned deal, then
 * downloads its filter binary. The download callback stores the file path and re-tests every
 * cached identifier's md5 against the new filter, adding or removing identifier-deal links. The
 * status methods reuse the same comparison, and expiry cleanup removes cached rows together with
 * their files. All three dependencies are nullable, and safe calls skip the work when one is
 * absent.
 */
package app.bloomfilter

import app.bloom.DefaultBloomFilter
import storage.ConfigurationStorage
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Marked open, as are several methods, so subclasses can override them.
 */
internal open class BloomFilterProvider(
    private val bloomFilterNetworkProvider: BloomFilterNetworkProvider?,
    private val bloomFilterCache: BloomFilterRepository?,
    private val configurationStorage: ConfigurationStorage?,
){

    /**
     * Returns null only when the list itself is null. Otherwise it is true if any network entry
     * has no cached filter with the same dealId, or has one whose version differs. For example,
     * network [A v2] against cache [A v1] gives true, and an empty network list gives false. A
     * null entry finds no cached match and counts as changed.
     */
    open suspend fun hasChangedDeals(activeDeals: List<BloomFilterResponse?>?): Boolean? {
        if (activeDeals == null) return null

        val cachedBloomFilters = getCachedBloomFilters()

        return activeDeals.any { bloomFilter ->
            val cachedBloomFilter = cachedBloomFilters?.find { cachedBloomFilter ->
                cachedBloomFilter.dealId == bloomFilter?.dealId
            }

            cachedBloomFilter == null || cachedBloomFilter.version != bloomFilter?.version
        }
    }

    open suspend fun syncBloomFilters() {
        val network = bloomFilterNetworkProvider?.activeBloomFilters
        val hasChangedDeals = hasChangedDeals(network)

        // Both null (no network list) and false stop here, so nothing is written unless at least
        // one deal is new or re-versioned.
        if (hasChangedDeals != true) return

        // Identifiers are read once, before the loop, and that same list is handed to every
        // download callback.
        val cachedFilters = bloomFilterCache?.getAllIdentifiers()

        // Deals with equal versions on both sides fall through both branches untouched. Cached
        // deals that no longer appear in the network list are not removed here.
        network?.forEach { global ->
            val cachedFilter = getCachedBloomFilters()?.find { it.dealId == global?.dealId }

            // New filter
            if (cachedFilter == null) {
                // Expiry and creation times are scaled by 1000 to match the millisecond clock used
                // in removeExpiredBloomFilters, so 1700000000 becomes 1700000000000.
                bloomFilterCache?.insertBloomFilter(
                    BloomFilterData(
                        dealId = global?.dealId ?: "",
                        dealName = global?.dealName,
                        status = global?.status,
                        version = global?.version,
                        expiryDate = global?.expiryDate?.times(1000),
                        salt = global?.salt,
                        dateCreated = global?.dateCreated?.times(1000),
                        inputSize = global?.inputSize,
                        sizeInBytes = global?.sizeInBytes,
                        accuracy = global?.accuracy,
                        creator = global?.creator
                    )
                )
                // The row is inserted before the download, so dealUpdate can fill in its file path
                // once the file arrives. The URL is the base constant with the deal name appended.
                bloomFilterNetworkProvider?.downloadFile(
                    "${BLOOM_FILTER_DOWNLOAD_URL}${global?.dealName}",
                    DownloadCallback { fileDownloadSucceeded, filePath ->
                        dealUpdate(fileDownloadSucceeded, global?.dealId, filePath, cachedFilters)
                    }
                )
            }
            // Remove old filter and update filter if the version has changed
            else if (cachedFilter.version != global?.version) {
                // The old row and its file go before the new row is inserted, leaving one cached
                // entry per deal.
                bloomFilterCache?.deleteBloomFilter(cachedFilter.dealId)
                configurationStorage?.deleteFile(cachedFilter.filePath)
                bloomFilterCache?.insertBloomFilter(
                    BloomFilterData(
                        dealId = global?.dealId ?: "",
                        dealName = global?.dealName,
                        status = global?.status,
                        version = global?.version,
                        expiryDate = global?.expiryDate?.times(1000),
                        salt = global?.salt,
                        dateCreated = global?.dateCreated?.times(1000),
                        inputSize = global?.inputSize,
                        sizeInBytes = global?.sizeInBytes,
                        accuracy = global?.accuracy,
                        creator = global?.creator
                    )
                )
                bloomFilterNetworkProvider?.downloadFile(
                    BLOOM_FILTER_DOWNLOAD_URL + global?.dealName,
                    DownloadCallback { fileDownloadSucceeded, filePath ->
                        dealUpdate(fileDownloadSucceeded, global?.dealId, filePath, cachedFilters)
                    }
                )
            }
        }
    }

    /**
     * Does nothing if there are no identifiers, the dealId is blank, or the downloaded file is
     * missing. The filter is built from the file bytes plus the cached row's salt, inputSize and
     * accuracy, falling back to empty, 0 and 0.0 when the row is absent. An identifier without an
     * md5 is treated as a non-match, and its link is deleted.
     */
    private suspend fun updateCachedDeals(identifiers: List<Identifier>?, dealId: String?, filePath: String?) {
        if (identifiers.isNullOrEmpty() || dealId.isNullOrBlank()) return
        val newFilterFile = filePath?.let { File(filePath) }
        if (newFilterFile == null || !newFilterFile.exists()) return
        val deal = bloomFilterCache?.getBloomFilter(dealId)
        val newFilter = newFilterFile.readBytes()
        val filter = DefaultBloomFilter(newFilter, deal?.salt ?: "", deal?.inputSize ?: 0, deal?.accuracy ?: 0.0)
        identifiers.forEach { id ->
            if (id.md5 != null && filter.mightContain(id.md5)) {
                // store the identifier for this deal
                bloomFilterCache?.databaseManager?.insertIdentifierDeal(IdentifierDeal(id.userId, dealId))
            } else {
                // the identifier does not match this deal's filter
                bloomFilterCache?.databaseManager?.deleteIdentifierDeal(id.userId, dealId)
            }
        }
    }

    /**
     * The callback lambda cannot call suspend functions, so the work is launched on
     * Dispatchers.Default. A failed download leaves the row's file path and all identifier links
     * unchanged.
     */
    private fun dealUpdate(fileDownloadSucceeded: Boolean, dealId: String?, filePath: String?, identifiers: List<Identifier>?) {
        CoroutineScope(Dispatchers.Default).launch {
            if (fileDownloadSucceeded) {
                dealId?.let { bloomFilterCache?.updateBloomFilterFilePath(it, filePath) }
                updateCachedDeals(identifiers, dealId, filePath)
            }
        }
    }

    /**
     * Returns null when the network data is null. Otherwise it drops null entries, null IDs and
     * blank IDs.
     */
    open suspend fun getActiveDealIds(): List<String>? {
        val network = bloomFilterNetworkProvider?.getActiveBloomFiltersData() ?: return null
        return network.mapNotNull {
            it?.dealId
        }.filter {
            it.isNotBlank()
        }
    }

    /**
     * Removes only the repository row. removeExpiredBloomFilters deletes the file separately.
     */
    suspend fun deleteBloomFilter(dealID: String) {
        bloomFilterCache?.deleteBloomFilter(dealID)
    }

    /**
     * Compares each row's millisecond expiryDate with the current time. Rows without an expiry are
     * kept.
     */
    suspend fun removeExpiredBloomFilters() {
        val today = Calendar.getInstance().timeInMillis
        val cachedBF = getCachedBloomFilters() ?: return
        cachedBF.forEach {
            if (it.expiryDate != null && today > it.expiryDate) {
                deleteBloomFilter(it.dealId)
                configurationStorage?.deleteFile(it.filePath)
            }
        }
    }

    open suspend fun getCachedBloomFilters(): List<BloomFilterData>? {
        return bloomFilterCache?.getAllBloomFilters()
    }

    /**
     * Returns an empty list when there is no cache.
     */
    suspend fun getDealIDsFromCachedBloomFilters(): List<String> {
        return getCachedBloomFilters()?.map { it.dealId } ?: listOf()
    }

    /**
     * The order of the cases matters. Offline wins over everything. Next, an unknown network state
     * is ERROR, and a changed network with an empty cache is also ERROR. After that, unchanged is
     * FULL and anything else is PARTIAL. For example, online with cache [A v1] and network [A v2]
     * gives PARTIAL.
     */
    open suspend fun getDealIDStatus(isOffline: Boolean): DealIDStatus {
        val hasChangedDeals = hasChangedDeals(bloomFilterNetworkProvider?.activeBloomFilters)
        val cachedBloomFilters = getCachedBloomFilters()
        return when {
            isOffline -> DealIDStatus.OFFLINE
            hasChangedDeals == null -> DealIDStatus.ERROR
            (cachedBloomFilters.isNullOrEmpty() && hasChangedDeals) -> DealIDStatus.ERROR
            !hasChangedDeals -> DealIDStatus.FULL
            else -> DealIDStatus.PARTIAL
        }
    }

    /**
     * Follows getDealIDStatus, except that offline maps to ERROR. When nothing changed, FULL also
     * requires every cached deal ID to still appear in the network list. For example, cache [A v1,
     * B] against an unchanged network [A v1] gives PARTIAL.
     */
    open suspend fun getSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
        val hasChangedDeals = hasChangedDeals(bloomFilterNetworkProvider?.activeBloomFilters)
        val cachedBloomFilters = getCachedBloomFilters()
        val cachedIDs = getDealIDsFromCachedBloomFilters()
        val globalIDs = bloomFilterNetworkProvider?.activeBloomFilters?.map { it?.dealId }

        return when {
            isOffline -> BloomFilterSyncStatus.ERROR
            hasChangedDeals == null -> BloomFilterSyncStatus.ERROR
            (cachedBloomFilters.isNullOrEmpty() && hasChangedDeals) -> BloomFilterSyncStatus.ERROR
            hasChangedDeals -> BloomFilterSyncStatus.PARTIAL
            globalIDs == null -> BloomFilterSyncStatus.FULL
            globalIDs.containsAll(cachedIDs) -> BloomFilterSyncStatus.FULL
            else -> BloomFilterSyncStatus.PARTIAL
        }
    }

    /**
     * These accessors expose the shared dependencies, any of which may be null.
     */
    fun getCache(): BloomFilterRepository? {
        return bloomFilterCache
    }

    fun getConfigurationStorage(): ConfigurationStorage? {
        return configurationStorage
    }

    fun getNetworkProvider(): BloomFilterNetworkProvider? {
        return bloomFilterNetworkProvider
    }
}

/**
 * The deal name is appended directly, with no separator or encoding added.
 */
private const val BLOOM_FILTER_DOWNLOAD_URL = "https://api-prod.launch.selmemex.com/bloom-filters-mobile/bloom-filter-binary/"
