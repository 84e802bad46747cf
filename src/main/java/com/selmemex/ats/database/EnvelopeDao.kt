package com.selmemex.ats.database

import android.content.Context
import androidx.room.Room
import com.selmemex.ats.model.BloomFilterData
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Identifier
import com.selmemex.ats.model.IdentifierDeal

/**
 * The ATS SDK's access to its database: envelopes, deal bloom filters, identifiers and the deals
 * they matched. In test mode the database lives in memory only.
 */
class EnvelopeDao(context: Context, testMode: Boolean) {

    private val database: AtsDatabase = if (testMode) {
        Room.inMemoryDatabaseBuilder(context.applicationContext, AtsDatabase::class.java).build()
    } else {
        Room.databaseBuilder(context.applicationContext, AtsDatabase::class.java, AtsDatabase.DATABASE_NAME).build()
    }

    // Envelopes

    suspend fun getEnvelope(): EnvelopeData? = database.envelopeDao().getEnvelope()

    suspend fun insertEnvelope(envelope: EnvelopeData) = database.envelopeDao().insert(envelope)

    suspend fun updateEnvelope(envelope: EnvelopeData) = database.envelopeDao().update(envelope)

    suspend fun deleteEnvelope(id: Long) = database.envelopeDao().deleteById(id)

    suspend fun deleteAllEnvelopes() = database.envelopeDao().deleteAll()

    // Bloom filters

    suspend fun getAllBloomFilters(): List<BloomFilterData> = database.bloomFilterDao().getAll()

    suspend fun getBloomFilter(dealId: String): BloomFilterData? = database.bloomFilterDao().getByDealId(dealId)

    suspend fun insertBloomFilter(bloomFilterData: BloomFilterData) = database.bloomFilterDao().insert(bloomFilterData)

    suspend fun updateBloomFilterFilePath(dealId: String, filePath: String?) =
        database.bloomFilterDao().updateFilePath(dealId, filePath)

    suspend fun deleteBloomFilter(dealId: String) = database.bloomFilterDao().deleteByDealId(dealId)

    suspend fun deleteAllBloomFilters() = database.bloomFilterDao().deleteAll()

    // Identifiers and the deals they matched

    suspend fun getAllIdentifiers(): List<Identifier> = database.identifierDao().getAll()

    suspend fun insertIdentifier(identifier: Identifier) = database.identifierDao().insert(identifier)

    /** Deletes every stored identifier. */
    suspend fun deleteAll() = database.identifierDao().deleteAll()

    suspend fun insertIdentifierDeal(identifierDeal: IdentifierDeal) = database.identifierDao().insertDeal(identifierDeal)

    suspend fun deleteIdentifierDeal(userId: Long, dealId: String) = database.identifierDao().deleteDeal(userId, dealId)

    /** Deletes the record of which identifiers matched which deals. */
    suspend fun deleteAllLogs() = database.identifierDao().deleteAllDeals()

    /** Empties every table. */
    fun clearDatabase() = database.clearAllTables()
}
