package app.envelope

import app.util3.ConsentConstants
import app.util3.logDebug
import com.selmemex.ats.database.EnvelopeDao
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.EnvelopeData
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.LegalRule
import ats.helper.ConfigurationProvider
import java.util.Calendar.getInstance

internal open class EnvelopeProvider(
    var networkProvider: EnvelopeManager?,
    private val databaseManager: EnvelopeDao?,
    private val configurationProvider: ConfigurationProvider?
) {

    /**
     * Deletes the [Envelope] from the database.
     *
     * @param envelopeId The id of the [Envelope] to be deleted.
     */
    private suspend fun deleteEnvelope(envelopeId: Long) {
        databaseManager?.deleteEnvelope(envelopeId)
    }

    private fun isRefreshDue(envelopeInDb: EnvelopeData): Boolean {
        val currentTime = getInstance().timeInMillis
        return when (val lastRefreshTime = envelopeInDb.lastRefreshTime) {
            null -> false
            else -> {
                val minimumRefreshTime = configurationProvider?.getConfiguration()
                    ?.envelope?.minimumRefreshTime
                    ?: ConsentConstants.shortDurationMillis
                (currentTime - lastRefreshTime) > minimumRefreshTime
            }
        }
    }

    /**
     * Stores a newly generated [Envelope] and returns it.
     */
    private suspend fun generateNewEnvelope(newEnvelope: Envelope?): Envelope? =
        when {
            newEnvelope == null -> null
            else -> {
                saveEnvelope(newEnvelope)
                newEnvelope
            }
        }

    private suspend fun loadStoredEnvelope() = databaseManager?.getEnvelope()

    /**
     * Fetches a new [Envelope] from the network.
     */
    private suspend fun fetchEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ) = networkProvider?.fetchEnvelope(
        sha1,
        sha256,
        md5,
        customId,
        it,
        legalRule,
        geolocation,
        applicationId
    )

    /**
     * Checks if an [EnvelopeData] has expired
     */
    private fun isExpired(envelope: EnvelopeData): Boolean {
        val expirationTime = configurationProvider?.getConfiguration()
            ?.envelope?.expirationTime
            ?: ConsentConstants.longDurationMillis
        val currentTime = getInstance().timeInMillis
        return envelope.createdAt?.let {
            currentTime - it > expirationTime
        } ?: false
    }

    private suspend fun saveEnvelope(envelope: Envelope) {
        val currentTime = getInstance().timeInMillis
        val dataEnvelope = EnvelopeData(
            userId = null,
            envelope = envelope.envelope,
            envelope24 = envelope.envelope24,
            envelope25 = envelope.envelope25,
            lastRefreshTime = currentTime,
            createdAt = currentTime
        )
        databaseManager?.insertEnvelope(dataEnvelope)
    }

    private suspend fun updateStoredEnvelope(
        envelopeToUpdate: EnvelopeData,
        envelope: Envelope
    ) =
        databaseManager?.updateEnvelope(
            EnvelopeData(
                userId = envelopeToUpdate.userId,
                envelope = envelope.envelope,
                envelope24 = envelope.envelope24,
                envelope25 = envelope.envelope25,
                lastRefreshTime = getInstance().timeInMillis,
                createdAt = envelopeToUpdate.createdAt
            ).apply { id = envelopeToUpdate.id }
        )

    private suspend fun updateEnvelopeBasedOnStatus(
        envelope: EnvelopeData,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ) = when {
        isExpired(envelope) -> {
            // If it's expired, we delete the old one and generate a new one.
            deleteEnvelope(envelope.id)
            null
        }

        !isRefreshDue(envelope) -> {
            // If it's not time to refresh, we just return the same one.
            logDebug(this, "Envelope is up to date: $envelope")
            Envelope(
                envelope = envelope.envelope,
                envelope24 = envelope.envelope24,
                envelope25 = envelope.envelope25
            )
        }

        else -> {
            var newEnvelope: Envelope? = null

            networkProvider?.refreshEnvelope(
                Envelope(
                    envelope = envelope.envelope,
                    envelope24 = envelope.envelope24,
                    envelope25 = envelope.envelope25
                ),
                legalRule,
                geolocation,
                applicationId
            )?.let { refreshedEnvelope ->
                newEnvelope = refreshedEnvelope
                updateStoredEnvelope(
                    envelopeToUpdate = envelope,
                    envelope = refreshedEnvelope
                )
            }

            newEnvelope
        }
    }

    /**
     * This function is in charge of determining which [Envelope] should be used in the SDK.
     *
     * The policy is simple, we check if the [Envelope] is expired or not.
     * 1- If it's expired, we delete it from the database and generate a new one.
     * 2- If it's not expired, we check if it's time to refresh it.
     * 2.1- If it's time to refresh it, we refresh it and update it in the database.
     * 2.2- If it's not time to refresh it, we return the same one.
     * 3- If it's not in the database, we generate a new one.
     */
    open suspend fun resolveEnvelope(
        sha1: String?,
        sha256: String?,
        md5: String?,
        customId: String?,
        it: Int,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? = when (val envelopeInDB = loadStoredEnvelope()) {
        null -> {
            // If it's not in the database, we generate a new one.
            val newEnvelope =
                fetchEnvelope(
                    sha1,
                    sha256,
                    md5,
                    customId,
                    it,
                    legalRule,
                    geolocation,
                    applicationId
                )
            generateNewEnvelope(newEnvelope)
        }

        else -> {
            // We load the envelope from the database and convert it to use it in the SDK.
            val storedEnvelope = Envelope(
                envelope = envelopeInDB.envelope,
                envelope24 = envelopeInDB.envelope24,
                envelope25 = envelopeInDB.envelope25
            )
            when {
                isExpired(envelopeInDB) -> {
                    // If it's expired, we delete the old one and generate a new one.
                    deleteEnvelope(envelopeInDB.id)
                    val newEnvelope = fetchEnvelope(
                        sha1,
                        sha256,
                        md5,
                        customId,
                        it,
                        legalRule,
                        geolocation,
                        applicationId
                    )
                    generateNewEnvelope(newEnvelope)
                }

                else -> if (isRefreshDue(envelopeInDB)) {
                    val envelopeRefreshed = networkProvider?.refreshEnvelope(
                        storedEnvelope,
                        legalRule,
                        geolocation,
                        applicationId
                    )
                    when {
                        envelopeRefreshed != null -> {
                            updateStoredEnvelope(
                                envelopeToUpdate = envelopeInDB,
                                envelope = envelopeRefreshed
                            )
                            envelopeRefreshed
                        }

                        else -> {
                            // If we failed in the refresh action, we generate a new one
                            // and delete the old one.
                            val newEnvelope = fetchEnvelope(
                                sha1,
                                sha256,
                                md5,
                                customId,
                                it,
                                legalRule,
                                geolocation,
                                applicationId
                            )
                            when (newEnvelope) {
                                null -> storedEnvelope
                                else -> {
                                    deleteEnvelope(envelopeInDB.id)
                                    saveEnvelope(newEnvelope)
                                    newEnvelope
                                }
                            }
                        }
                    }
                } else {
                    // If it's not time to refresh it, we just return the same one.
                    logDebug(this, "Envelope is up to date: $envelopeInDB")
                    storedEnvelope
                }
            }
        }
    }

    /**
     * The procedure to refresh is simple:
     * 1- Pick up the envelope referenced by the sdk passed by params and refresh it.
     * 2- If the envelope is not in the database or if the refreshed envelope is different
     * from the one we have in the database just store the new envelope.
     */
    suspend fun refreshEnvelope(
        envelope: Envelope,
        legalRule: LegalRule?,
        geolocation: Geolocation?,
        applicationId: String?
    ): Envelope? = when (val envelopeInDB = loadStoredEnvelope()) {
        null -> {
            // If it's not in the database, we refresh the given one and store it.
            networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationId)?.let { refreshedEnvelope ->
                saveEnvelope(refreshedEnvelope)
                refreshedEnvelope
            }
        }

        else -> {
            when (envelope.envelope) {
                envelopeInDB.envelope -> {
                    // If the envelope is the same as the one we have in the database,
                    // its stored status decides whether it gets refreshed.
                    updateEnvelopeBasedOnStatus(
                        envelope = envelopeInDB,
                        legalRule = legalRule,
                        geolocation = geolocation,
                        applicationId = applicationId
                    )
                }

                else -> {
                    // If the envelope is different from the one we have in the database,
                    // we refresh it.
                    when (
                        val refreshed =
                            networkProvider?.refreshEnvelope(envelope, legalRule, geolocation, applicationId)
                    ) {
                        null -> {
                            updateEnvelopeBasedOnStatus(
                                envelope = envelopeInDB,
                                legalRule = legalRule,
                                geolocation = geolocation,
                                applicationId = applicationId
                            )
                        }

                        else -> {
                            // We replace it in the database.
                            deleteEnvelope(envelopeInDB.id)
                            saveEnvelope(refreshed)
                            refreshed
                        }
                    }
                }
            }
        }
    }
}
