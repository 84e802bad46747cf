/*
 * Holds the small runner classes that carry out the manager's background jobs, each started by
 * calling its run method. Envelope retrieval checks the device country, stores the legal rule,
 * checks consent and then picks a lookup path from the identifier's type. Hashed and custom
 * identifiers go to fetchEnvelopesStatic, while an existing envelope is refreshed here and the
 * result is reported through notifyEnvelopeCallbacksStatic. GetEnvelopeForIdentifierCoroutine
 * reads the map keys that those paths build and writes its result into a shared holder.
 */
package ats.helper

import androidx.lifecycle.ProcessLifecycleOwner

import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRCustomIdentifier
import com.selmemex.ats.model.LREmailIdentifier
import com.selmemex.ats.model.LREnvelopeIdentifier
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.LRPhoneIdentifier
import com.selmemex.ats.model.LREvent

import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import app.util3.logDebug
import app.util3.logError

internal object AtsManagerHelper {

    class AddLifecycleListenerCoroutine {
        fun run() {
            // The observer from getCallbackHolder is removed before it is added, so repeated calls
            // leave one registration rather than stacking duplicates.
            ProcessLifecycleOwner.get().let { lifecycleOwner ->
                getCallbackHolder().let { lifecycleObserver ->
                    lifecycleOwner.lifecycle.run {
                        removeObserver(lifecycleObserver) // We want only 1 (one) instance of observer
                        addObserver(lifecycleObserver)
                    }
                }
            }
        }
    }

    class DispatchEventCoroutine(private val event: LREvent) {
        fun run() {
            getAtsBroadcastManager()
        }
    }

    class DispatchErrorCoroutine(private val exception: LRAtsException?) {
        fun run() {
            getAtsBroadcastManager()
        }
    }

    class GetEnvelopeCoroutine(private val data: LRIdentifierData?) {
        suspend fun run() {
            withContext(Dispatchers.IO) {
                // The IO scope is handed to the inner runner and used only as the logging context.
                GetEnvelopeInnerCoroutine(this, data).run()
            }
        }

        class GetEnvelopeInnerCoroutine(private val scope: CoroutineScope, private val data: LRIdentifierData?) {
            suspend fun run() {
                try {
                    var envelope: Envelope? = null
                    // Check if device's country is allowed
                    checkCountryEnabled().takeIf { it }
                        ?: throw IllegalArgumentException("Device country is not enabled in ATS placement.")

                    // Store the legal rule before we check if the consent is present.
                    val legalRule = getLegalRuleStatic()
                    // The rule is stored before the consent check so that the later getLegalRule
                    // calls in both lookup paths read this value, even if consent then fails.
                    setLegalRule(legalRule)

                    // Check if there is some consent provided for the legal rule
                    checkConsent(legalRule).let { present ->
                        logDebug(scope, "Consent present: $present")
                        if (!present) {
                            throw IllegalArgumentException("No consent provided by user!")
                        }

                        // Email, phone and custom identifiers return after fetchEnvelopesStatic,
                        // so the notification below only runs for an envelope identifier; null or
                        // any other type returns without notifying anyone.
                        when(data) {
                            is LREmailIdentifier -> {
                                // Empty hashes become null, so an empty string is treated the same
                                // as a missing hash; for example, sha1 "" with sha256 "ab" puts
                                // null under "SHA-1" and "ab" under "SHA-256".
                                val sha1 = data.sha1?.takeIf { it.isNotEmpty() }
                                val sha256 = data.sha256?.takeIf { it.isNotEmpty() }
                                val md5 = data.md5?.takeIf { it.isNotEmpty() }
                                // The map keys must match the keys that
                                // GetEnvelopeForIdentifierCoroutine reads, and the integer is
                                // passed through as identifierType.
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("SHA-1", sha1)
                                    put("SHA-256", sha256)
                                    put("MD5", md5)
                                }, 4, data)
                                return
                            }
                            is LRPhoneIdentifier -> {
                                // Unlike the email path, the phone SHA-1 value is not filtered, so
                                // an empty string is passed on as it is.
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("SHA-1", data.sha1)
                                }, 11, data)
                                return
                            }
                            is LRCustomIdentifier -> {
                                fetchEnvelopesStatic(hashMapOf<String, String?>().apply {
                                    put("CustomId", data.customId)
                                }, 15, data)
                                return
                            }
                            is LREnvelopeIdentifier -> {
                                // The identifier already holds an envelope; refresh it.
                                envelope = getBloomFilterManager()?.refreshEnvelope(
                                    Envelope(data.envelope), getLegalRule(), getGeolocationService()?.getGeolocation(),
                                    "//${getContext()?.packageName.orEmpty()}"
                                )
                            }
                            else -> return
                        }

                        // Notify all the callbacks about the result
                        if (envelope != null) {
                            // The envelope is null when the bloom filter manager is missing or the
                            // refresh returns null, and that case takes the error branch.
                            notifyEnvelopeCallbacksStatic(envelope, null, data)
                        } else {
                            notifyEnvelopeCallbacksStatic(
                                null,
                                LRAtsException("Unable to get the envelope for identifier."),
                                data
                            )
                        }
                    }
                } catch (ex: CancellationException) {
                    // This must be caught before Exception, because CancellationException would
                    // otherwise match that clause; a cancelled lookup is only logged and reaches
                    // no callback.
                    logDebug(scope, "Consent check has been canceled.")
                } catch (ex: IllegalArgumentException) {
                    // This catches the country and consent rejections thrown above, and their
                    // message becomes the error text that callbacks receive.
                    logError(scope, ex.localizedMessage)
                    notifyEnvelopeCallbacksStatic(
                        null,
                        LRAtsException(
                            ex.localizedMessage ?: "Unknown error occurred!"
                        ),
                        data
                    )
                } catch (ex: Exception) {
                    // Any other failure, including one from fetchEnvelopesStatic, is reported the
                    // same way, with a fallback message when the exception has none.
                    logError(scope, ex.localizedMessage)
                    notifyEnvelopeCallbacksStatic(
                        null,
                        LRAtsException(
                            ex.localizedMessage ?: "Unknown error occurred!"
                        ),
                        data
                    )
                }
            }
        }
    }

    class DeleteAllIdentifiersCoroutine {
        suspend fun run() {
            withContext(Dispatchers.IO) {
                DeleteAllIdentifiersDbCoroutine().run()
            }
        }

        class DeleteAllIdentifiersDbCoroutine {
            suspend fun run() {
                // If no database is available, nothing is deleted and nothing is reported.
                getDatabase()?.let {
                    it.deleteAll()
                }
            }
        }
    }

    /**
     * The result is written into holder rather than returned, so the caller reads holder.element
     * after run completes.
     */
    class GetEnvelopeForIdentifierCoroutine(
        private val holder: Ref.ObjectRef<Envelope?>,
        private val map: HashMap<String, String?>,
        private val identifierType: Int
    ) {
        suspend fun run() {
            // Keys missing from the map come back as null, so a phone map that holds only "SHA-1"
            // passes null for SHA-256, MD5 and CustomId.
            holder.element = getBloomFilterManager()?.resolveEnvelope(
                    map.get("SHA-1"), map.get("SHA-256"),
                    map.get("MD5"), map.get("CustomId"), identifierType,
                    getLegalRule(), getGeolocationService()?.getGeolocation(),
                    "//${getContext()?.packageName.orEmpty()}"
                )
        }
    }
}
