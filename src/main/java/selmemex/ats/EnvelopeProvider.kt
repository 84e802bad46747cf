/*
 * Both envelope calls skip the network. Each builds an Envelope from three strings made by
 * stringGenerator.generateRandomString with arguments 258, 119 and 64, logs it at debug level and
 * returns it. stringGenerator defaults to a new RandomStrings but can be injected.
 */
package selmemex.ats

import app.envelope.EnvelopeManager
import app.util3.ConsentRecord
import app.util3.RandomStrings
import app.util3.logDebug
import ats.helper.ConfigurationProvider
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import network.ApiClient

/**
 * Overrides [EnvelopeManager.fetchEnvelope] and
 * [EnvelopeManager.refreshEnvelope]
 * to return test envelopes.
 */
internal class EnvelopeProvider(
    retrofitClient: ApiClient,
    configurationProvider: ConfigurationProvider?,
    consentTypeProvider: ConsentRecord?,
    private val stringGenerator: RandomStrings = RandomStrings()
) : EnvelopeManager(retrofitClient, configurationProvider, consentTypeProvider) {
    /**
     * Hashes, custom ID, legal rule, geolocation and application ID are all ignored, so every call
     * yields a newly generated envelope whatever the input.
     */
    override suspend fun fetchEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope {
        val envelope = Envelope(
            stringGenerator.generateRandomString(258),
            stringGenerator.generateRandomString(119),
            stringGenerator.generateRandomString(64)
        )
        logDebug(
            caller = this,
            message = "Envelope generated: $envelope"
        )
        return envelope
    }

    /**
     * The previous envelope is never read; a refresh builds a new envelope exactly as
     * fetchEnvelope does.
     */
    override suspend fun refreshEnvelope(envelope: Envelope, legalRule: LegalRule?, geolocation: Geolocation?, applicationId: String?): Envelope {
        val refreshedEnvelope = Envelope(
            stringGenerator.generateRandomString(258),
            stringGenerator.generateRandomString(119),
            stringGenerator.generateRandomString(64)
        )
        logDebug(
            caller = this,
            message = "Envelope refreshed: $refreshedEnvelope"
        )
        return refreshedEnvelope
    }
}
