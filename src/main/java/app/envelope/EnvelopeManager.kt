/*
 * Requests envelopes from a backend through the ApiClient service, either fetching a new one from
 * hashed or custom identifiers or refreshing an existing one from its stored values. Both paths
 * first update the shared consent record from the legal rule and geolocation, then read its
 * consent type, consent value, US state id and gppString into the request. A successful response
 * goes to handleResponse, which writes each returned item onto an Envelope by its type code. Error
 * responses, a 204 and thrown exceptions each log a warning and yield null.
 */
package app.envelope

import ats.helper.ConfigurationProvider
import network.ApiClient
import app.util3.ConsentConstants
import app.util3.ConsentRecord
import app.util3.logDebug
import app.util3.logWarning
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeResponse
import com.selmemex.ats.model.EnvelopeType
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import retrofit2.Response
/**
 * Manages the retrieval and refresh of envelopes.
 */
internal open class EnvelopeManager(
    private val retrofitClient: ApiClient,
    private val configurationProvider: ConfigurationProvider?,
    private val consentTypeProvider: ConsentRecord?,
) {

    /**
     * Fetches a new envelope using the provided identifiers and legal data.
     */
    open suspend fun fetchEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?,
    ): Envelope? {
        // This empty Envelope is filled and returned only when the response code is OK; on any
        // other outcome it is discarded.
        val envelope = Envelope()
        // Both consent updates run before the request so that the fields read from the provider
        // below reflect this call's legalRule and geolocation.
        consentTypeProvider?.updateConsentValue(legalRule)
        consentTypeProvider?.updateConsentType(legalRule, geolocation)
        try {
            // Each type parameter gets `it` only when its identifier is non-null, so an absent
            // identifier sends neither type nor value; with only sha256 given, sha256Type is `it`
            // and the other three types are null. pId is null when the provider or its
            // configuration is null.
            val envelopeResponse = retrofitClient.service().getEnvelope(
                pId = configurationProvider?.configuration?.pId,
                sha1Type = if (sha1 != null) it else null,
                sha1 = sha1,
                sha256Type = if (sha256 != null) it else null,
                sha256 = sha256,
                md5Type = if (md5 != null) it else null,
                md5 = md5,
                customType = if (customId != null) it else null,
                customId = customId,
                consentType = consentTypeProvider?.consentType,
                consentValue = consentTypeProvider?.consentValue,
                usStateId = consentTypeProvider?.usStateId,
                alake = consentTypeProvider?.gppString,
                applicationId = applicationId,
            )
            // isSuccessful is true for any 2xx code, so a 204 also reaches handleResponse, which
            // then returns null.
            if (envelopeResponse.isSuccessful) {
                return handleResponse(envelopeResponse, envelope, true)
            } else {
                val errorMessage = envelopeResponse.errorBody()?.string()
                // true selects the "retrieve" wording in the log.
                logFailure(errorMessage, true)
                return null
            }
        } catch (e: Exception) {
            // Any exception from the service call or from handling the response is logged here and
            // ends in the null return below.
            logWarning(this, "Failed to retrieve envelope. ${e.message}")
        }
        // Reached only after a caught exception.
        return null
    }

    /**
     * Refreshes an existing envelope with updated identifiers and consent data.
     */
    open suspend fun refreshEnvelope(
        envelope: Envelope,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?,
    ): Envelope? {
        // Same ordering as in fetchEnvelope: consent fields must be current before the request
        // reads them.
        consentTypeProvider?.updateConsentValue(legalRule)
        consentTypeProvider?.updateConsentType(legalRule, geolocation)

        try {
            // The existing envelope supplies the request: envelope.envelope goes with the SELMEMEX
            // code and envelope24 with the FACEBOOK code, each type id sent only when its value is
            // non-null; envelope25 is not sent.
            val envelopeResponse = retrofitClient.service().refreshEnvelope(
                pId = configurationProvider?.configuration?.pId,
                selmemexTypeId = if (envelope.envelope != null) EnvelopeType.SELMEMEX.code else null,
                selmemexValue = envelope.envelope,
                facebookTypeId = if (envelope.envelope24 != null) EnvelopeType.FACEBOOK.code else null,
                facebookValue = envelope.envelope24,
                consentTypeId = consentTypeProvider?.consentType,
                consentValue = consentTypeProvider?.consentValue,
                usStateId = consentTypeProvider?.usStateId,
                alake = consentTypeProvider?.gppString,
                applicationId = applicationId
            )
            if (envelopeResponse.isSuccessful) {
                // The caller's envelope is passed so that returned values overwrite its fields in
                // place.
                return handleResponse(envelopeResponse, envelope, false)
            } else {
                val errorMessage = envelopeResponse.errorBody()?.string()
                logFailure(errorMessage, false)
                return null
            }
        } catch (e: Exception) {
            logWarning(this, "Failed to refresh envelope. ${e.message}")
        }
        return null
    }

    /**
     * isEnvelopeCreated picks the verb: true gives "retrieve", false gives "refresh".
     */
    private fun logFailure(errorMessage: String?, isEnvelopeCreated: Boolean) {
        logWarning(
            this, "Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} envelope: $errorMessage"
        )
    }

    /**
     * Handles the result of an envelope retrieval or refresh operation.
     */
    private fun handleResponse(
        envelopeResponse: Response<EnvelopeResponse>, envelope: Envelope, isEnvelopeCreated: Boolean,
    ): Envelope? {
        // The match is on exact codes, so a 2xx code other than OK or NO_CONTENT falls to the else
        // branch and is logged as a failure.
        when (envelopeResponse.code()) {
            ConsentConstants.HttpStatus.OK.value -> {
                val failureMessage = if (isEnvelopeCreated) "get" else "refresh"
                logDebug(this, "${if (isEnvelopeCreated) "Generating new" else "Refreshing"} envelope: ${envelopeResponse.raw().request.url}")
                logDebug(this, "Response $failureMessage envelope: ${envelopeResponse.body()?.envelopes}")
                // A null body or null envelopes list returns the envelope unchanged rather than
                // null; an empty list does the same through the loop.
                val responseEnvelope = envelopeResponse.body()?.envelopes ?: return envelope
                // Items are applied in order, so a later item with the same type code overwrites
                // an earlier one; unknown type codes are skipped.
                for (item in responseEnvelope) {
                    when (item.type) {
                        EnvelopeType.SELMEMEX.code -> {
                            // An item error clears the field instead of keeping the previous
                            // value, so a refresh that fails for one type drops the value it held.
                            if (item.error != null) {
                                logWarning(this, "Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} SelmeMex envelope: ${item.error}")
                                envelope.envelope = null
                            } else {
                                envelope.envelope = item.value
                            }
                        }
                        EnvelopeType.FACEBOOK.code -> {
                            if (item.error != null) {
                                logWarning(this, "Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} Facebook envelope: ${item.error}")
                                envelope.envelope24 = null
                            } else {
                                envelope.envelope24 = item.value
                            }
                        }
                        // PAIR values are stored in envelope25, which refreshEnvelope does not
                        // send back.
                        EnvelopeType.PAIR.code -> {
                            if (item.error != null) {
                                logWarning(this, "Failed to ${if (isEnvelopeCreated) "retrieve" else "refresh"} Pair envelope: ${item.error}")
                                envelope.envelope25 = null
                            } else {
                                envelope.envelope25 = item.value
                            }
                        }
                    }
                }
                // Returns the same instance that was passed in, now updated.
                return envelope
            }
            // A 204 is logged as a configuration problem and ends in null.
            ConsentConstants.HttpStatus.NO_CONTENT.value -> {
                logWarning(this, "Backend response no content. Please check placement configuration.")
            }
            else -> {
                val errorMessage = envelopeResponse.errorBody()?.string()
                logFailure(errorMessage, isEnvelopeCreated)
            }
        }
        // Reached from the NO_CONTENT and else branches.
        return null
    }
}
