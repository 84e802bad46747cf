/*
 * Returns the SDK to NOT_INITIALIZED by cancelling jobs, clearing the legal rule, deal id status
 * and opt-out flag, deleting stored SDK data and resetting state, then logs a RESET event.
 */
package ats.helper

import app.util3.logWarning
import com.selmemex.ats.model.LREvent
import com.selmemex.ats.model.SdkStatus
import kotlinx.coroutines.CoroutineScope

internal class ResetSdkCoroutine : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        triggerCancelJobs()
        setStatus(SdkStatus.NOT_INITIALIZED)
        setLegalRule(null)
        setDealIdStatus(null)
        setOptedOut(false)
        deleteSdkData()
        resetState()

        logEventStatic(LREvent.RESET)

        logWarning(
            scope,
            "LRAts SDK has been reset. Please initialize it in order to start using it again."
        )
    }
}
