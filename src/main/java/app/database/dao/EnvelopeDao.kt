package app.database.dao

import com.selmemex.ats.model.EnvelopeData

/** Queries of the `envelope` table (implemented by [EnvelopeDaoImpl]). */
interface EnvelopeDao {
    suspend fun deleteAll()

    suspend fun deleteById(id: Long)

    suspend fun update(envelope: EnvelopeData)

    suspend fun insert(envelope: EnvelopeData)

    suspend fun getEnvelope(): EnvelopeData?
}
