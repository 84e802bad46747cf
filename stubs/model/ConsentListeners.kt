// A stand-in for the Sourcepoint consent library's campaign-manager listeners (no registry serves the
// library): message payloads, consent changes and user actions.
package model

import com.sourcepoint.cmplibrary.model.ConsentAction
import consent.ConsentData
import kotlinx.serialization.json.JsonObject

fun interface MessageListener {
    fun onMessage(message: JsonObject)
}

fun interface PrivacyListener {
    fun onConsentChanged(consents: ConsentData)
}

fun interface ActionListener {
    fun onAction(action: ConsentAction)
}
