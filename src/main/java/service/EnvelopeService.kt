package service

import com.selmemex.ats.database.EnvelopeDao
import com.selmemex.ats.model.Envelope

/**
 * Gives the envelope stored on the device, and forgets it.
 */
open class EnvelopeService(private val databaseManager: EnvelopeDao?) {

    open suspend fun getStoredEnvelope(): Envelope? = databaseManager?.getEnvelope()?.let {
        Envelope(it.envelope, it.envelope24, it.envelope25)
    }

    open suspend fun deleteStoredEnvelopes() {
        databaseManager?.deleteAllEnvelopes()
    }
}
