/*
 * Loads the SDK in two IO-dispatched phases: first the consent and requirement checks, then, after
 * triggerMarkReady, the bloom filter sync step. Any failure other than cancellation sets the
 * status to ERROR and notifies the init callbacks with false and an LRAtsException.
 */
package ats.helper

import app.util3.logDebug
import app.util3.logError
import com.selmemex.ats.model.SdkStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine which handles the loading of the sdk.
 */
internal class LoadSdkCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val valid = true
        val error = "Unknown error occurred!"

        try {
            withContext(Dispatchers.IO) {
                loadSdkConsentCoroutine()
            }
            triggerMarkReady()
            withContext(Dispatchers.IO) {
                loadSdkSyncCoroutine()
            }
        } catch (e: CancellationException) {
            logDebug(scope, "Fetching configuration has been canceled.")
        } catch (e: IllegalArgumentException) {
            logError(scope, e.localizedMessage)
            setStatus(SdkStatus.ERROR)
            // valid.not() is always false here, and the fixed message is used when the exception
            // has no localized message.
            notifyInitCallbacksStatic(valid.not(), LRAtsException(e.localizedMessage ?: error))
        } catch (e: Exception) {
            logError(scope, e.localizedMessage)
            setStatus(SdkStatus.ERROR)
            notifyInitCallbacksStatic(valid.not(), LRAtsException(e.localizedMessage ?: error))
        }
    }
}
