package ats.helper

import app.util3.logDebug
import app.util3.logWarning
import com.selmemex.ats.model.LREvent
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine which handles the loading of the sdk containing only the errors
 * related to the lack of consent and the requirements for showing ATS to the user.
 *
 * @throws [IllegalArgumentException] if context is null, if device country isn't enabled in ATS placement, or if user hasn't provided a valid consent.
 */
internal suspend fun CoroutineScope.loadSdkConsentCoroutine() {
    logEventStatic(LREvent.LOADING)

    context ?: throw IllegalArgumentException("Context is null.")

    if (configuration?.isTestMode == true) {
        logWarning(
            this@loadSdkConsentCoroutine,
            "\n-------------------\nSDK is in test mode\n-------------------"
        )
    }

    fetchConfigurationStatic()

    logDebug(this@loadSdkConsentCoroutine, configurationService?.getConfiguration().toString())

    triggerBloomInit()
    triggerNetworkInit()

    if (!checkCountryEnabled()) {
        throw IllegalArgumentException("Device country is not enabled in ATS placement.")
    }

    val legalRule = getLegalRuleStatic()

    setLegalRule(legalRule)

    val hasConsent = checkConsent(legalRule)

    logDebug(this@loadSdkConsentCoroutine, "Consent present: $hasConsent")

    if (!hasConsent) {
        throw IllegalArgumentException("No consent provided by user!")
    }
}
