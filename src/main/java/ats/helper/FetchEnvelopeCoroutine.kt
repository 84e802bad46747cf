/*
 * Fetches an envelope for the given identifiers on the IO dispatcher and reports the result to the
 * envelope callbacks for the given identifier data. The IO block writes into a shared
 * AtomicReference, which is read after withContext returns. A null value or any non-cancellation
 * exception is passed to the callbacks as an LRAtsException.
 */
package ats.helper

import app.util3.logDebug
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRIdentifierData
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchEnvelopeCoroutine(
    private val data: LRIdentifierData,
    private val identifiers: HashMap<String, String>,
    private val attempt: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Filled by the IO block below; stays null when no envelope could be fetched.
        val envelope = AtomicReference<Envelope?>()
        try {
            withContext(Dispatchers.IO) {
                fetchEnvelopeForIdentifier(envelope, identifiers, attempt)
            }

            val envelopeObject = envelope.get()

            envelopeObject?.let {
                notifyEnvelopeCallbacksStatic(envelopeObject, null, data)
                // Returns early so the failure notification below runs only when no envelope was
                // stored.
                return
            }

            notifyEnvelopeCallbacksStatic(
                null,
                LRAtsException("Unable to get the envelope for identifier."),
                data
            )
        } catch (e: CancellationException) {
            // This is caught before the generic Exception handler because CancellationException is
            // an Exception subclass, and no callback is notified on cancellation.
            logDebug(scope, "Fetching envelope has been canceled.")
        } catch (e: Exception) {
            notifyEnvelopeCallbacksStatic(
                null,
                LRAtsException("Error occurred while getting the envelope: ${e.message}"),
                data
            )
        }
    }
}
