/*
 * Gives callers one entry point for setup, identifier registration, status and version queries,
 * opt-out and shutdown, and keeps no state of its own: status and optedOut are read and written
 * directly on AtsManagerHelper.
 */
package ats.helper

import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LRIdentifierData
import com.selmemex.ats.model.SdkStatus
import callback.InitCallback as CompletionHandlerCallback
import callback.EnvelopeCallback as IdentifierCallback

/**
 * Contains SDK functions, each delegating to AtsManagerHelper
 */
internal object AtsFacade {

    fun registerIdentifier(id: LRIdentifierData, callback: IdentifierCallback) {
        AtsManagerHelper.getEnvelope(id, callback)
    }

    fun getSdkStatus(): SdkStatus {
        return AtsManagerHelper.status
    }

    fun getSdkVersion(): String {
        return AtsManagerHelper.getSdkVersion()
    }

    fun isSdkEnabled(): Boolean {
        // Enabled is the negation of the opt-out flag, so after setOptedOut(true) this returns
        // false.
        return !AtsManagerHelper.optedOut
    }

    fun initialize(
        lrConfiguration: LRAtsConfiguration,
        lrCompletionHandlerCallback: CompletionHandlerCallback
    ) {
        AtsManagerHelper.initialize(lrConfiguration, lrCompletionHandlerCallback)
    }

    fun shutdown() {
        AtsManagerHelper.launchReset()
    }

    fun setOptedOut(optedOut: Boolean) {
        // Writes the helper's flag directly, so the change is seen at once by isSdkEnabled.
        AtsManagerHelper.optedOut = optedOut
    }
}
