/*
 * Suspend functions over stored bloom filter records keyed by deal id. They insert a record, read
 * all records or one, set or clear (with null) a record's file path, and delete one record or all
 * of them.
 */
package app.database.dao

import com.selmemex.ats.model.BloomFilterData

/** Queries of the `bloom_filter` table (implemented by [BloomFilterDaoImpl]). */
interface BloomFilterDao {
    suspend fun deleteAll()

    suspend fun insert(bloomFilterData: BloomFilterData)

    suspend fun updateFilePath(dealId: String, filePath: String?)

    suspend fun getAll(): List<BloomFilterData>

    suspend fun deleteByDealId(dealId: String)

    suspend fun getByDealId(dealId: String): BloomFilterData?
}
