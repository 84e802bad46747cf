/*
 * Every answer here depends on whether the bundled filter file is present in the network
 * provider's file directory. Before syncBloomFilters copies it there, hasChangedDeals is true,
 * both status calls return PARTIAL and no cached filter is listed. After the copy, the opposite
 * holds and one record describes the copied file.
 */
package selmemex.ats

import app.bloomfilter.BloomFilterNetworkProvider
import app.bloomfilter.BloomFilterProvider
import app.bloomfilter.BloomFilterRepository
import app.util3.copyStreamToFile
import app.util3.logDebug
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.BloomFilterSyncStatus
import com.selmemex.ats.model.DealIDStatus
import java.io.File
import java.io.InputStream
import storage.ConfigurationStorage

/**
 * Deal ID shared by getActiveDealIds and the cached filter record, so the two always match.
 */
private const val testBloomFilterDealId = "11111"
/**
 * Names both the asset to copy and the copy in the file directory, so sync and the existence
 * checks refer to the same file.
 */
private const val testBloomFilterFileName = "1000-hashed-binary.filter"

/**
 * Test mode bloom filter provider that serves a single test filter bundled in the app's assets,
 * copying it into the network provider's file directory on sync.
 */
internal class TestModeBloomFilterProvider(
    bloomFilterNetworkProvider: BloomFilterNetworkProvider?,
    bloomFilterCache: BloomFilterRepository?,
    configurationStorage: ConfigurationStorage?,
) :
    BloomFilterProvider(bloomFilterNetworkProvider, bloomFilterCache, configurationStorage) {

    private fun hasBloomFilterFile(): Boolean {
        val filePath = "${getNetworkProvider()?.fileDir}${File.separator}$testBloomFilterFileName"
        val file = File(filePath)
        return file.exists()
    }
    /**
     * Ignores activeDeals and reports a change exactly while the test file is absent.
     */
    override suspend fun hasChangedDeals(activeDeals: List<BloomFilterResponse?>?): Boolean {
        return !hasBloomFilterFile()
    }
    override suspend fun syncBloomFilters() {
        var inputStream: InputStream? = null
        try {
            // The asset is reached through the Context held by configurationStorage; if either is
            // null, inputStream stays null.
            val assetManager = getConfigurationStorage()?.context?.assets
            inputStream = assetManager?.open(testBloomFilterFileName)
            val cachedFilesPath = getNetworkProvider()?.fileDir
            val cachedFile = File(cachedFilesPath, testBloomFilterFileName)
            // Creates a missing file directory before the copy; mkdir makes only the last path
            // level.
            if (cachedFilesPath != null && !cachedFilesPath.exists()) {
                cachedFilesPath.mkdir()
            }
            cachedFile.copyStreamToFile(inputStream)
        } catch (e: Exception) {
            logDebug(this, "Error while reading file in test mode: ${e.message}")
        } finally {
            // Closes the asset stream on every path, including when the copy threw.
            inputStream?.close()
        }
    }
    override suspend fun getActiveDealIds(): List<String> {
        return listOf(testBloomFilterDealId)
    }
    override suspend fun getCachedBloomFilters(): List<BloomFilterData> {
        val filePath = "${getNetworkProvider()?.fileDir}${File.separator}$testBloomFilterFileName"
        val file = File(filePath)
        // Returns the record only once the file exists, so before a sync the list is empty.
        return if (file.exists())
            listOf(
                BloomFilterData(
                    dealId = testBloomFilterDealId,
                    filePath =  file.path,
                    dealName = testBloomFilterFileName,
                    status = "active",
                    version = 1,
                    expiryDate = 3726935034000,
                    salt = "110cced9-926f-4368-b298-824d10bb6277",
                    inputSize = 1000,
                    sizeInBytes = 780L,
                    dateCreated = 1675712634000,
                    accuracy = 0.95,
                    creator = "SelmeMex"
                )
            )
        else {
            emptyList()
        }
    }

    /**
     * isOffline is ignored; only the file's presence decides FULL versus PARTIAL.
     */
    override suspend fun getSyncStatus(isOffline: Boolean): BloomFilterSyncStatus {
        return if (hasBloomFilterFile()) {
            BloomFilterSyncStatus.FULL
        } else {
            BloomFilterSyncStatus.PARTIAL
        }
    }

    /**
     * Mirrors getSyncStatus, using the DealIDStatus values.
     */
    override suspend fun getDealIDStatus(isOffline: Boolean): DealIDStatus {
        return if (hasBloomFilterFile()) {
            DealIDStatus.FULL
        } else {
            DealIDStatus.PARTIAL
        }
    }
}
