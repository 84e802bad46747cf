/*
 * Forwards bloom filter and identifier reads and writes to EnvelopeDao, with filters keyed by deal
 * ID. When the DAO is null, every write does nothing and every read returns null.
 */
package app.bloomfilter

import com.selmemex.ats.database.EnvelopeDao
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.Identifier

class BloomFilterRepository(val databaseManager: EnvelopeDao?) {

    suspend fun deleteBloomFilter(dealID: String) {
        databaseManager?.deleteBloomFilter(dealID)
    }

    suspend fun getAllBloomFilters(): List<BloomFilterData>? {
        return databaseManager?.getAllBloomFilters()
    }

    suspend fun getAllIdentifiers(): List<Identifier>? {
        return databaseManager?.getAllIdentifiers()
    }

    suspend fun getBloomFilter(dealID: String): BloomFilterData? {
        return databaseManager?.getBloomFilter(dealID)
    }

    suspend fun insertBloomFilter(bloomFilterData: BloomFilterData) {
        databaseManager?.insertBloomFilter(bloomFilterData)
    }

    /**
     * Passes a null filePath straight through to the DAO.
     */
    suspend fun updateBloomFilterFilePath(id: String, filePath: String?) {
        databaseManager?.updateBloomFilterFilePath(id, filePath)
    }
}
