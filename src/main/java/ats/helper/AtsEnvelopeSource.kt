package ats.helper

import android.content.Context
import app.util3.logDebug
import com.selmemex.ats.model.Envelope
import com.selmemex.ats.model.LRAtsConfiguration
import com.selmemex.ats.model.LREmailIdentifier
import flint.FlintRepository

/**
 * Joins the ATS SDK to the ad requests. [start] hands the SDK the app's context and placement and
 * lets it load (it checks the user's consent and the device country itself); once it is ready,
 * the signed-in user's e-mail address is registered and the envelope it gives goes with each ad
 * request (as FlintRepository's envelope).
 */
object AtsEnvelopeSource {
    /** The app's ATS placement (configuration) id. */
    const val CONFIGURATION_ID = "ATS_CONFIGURATION_ID"

    @Volatile
    private var envelope: Envelope? = null

    @JvmStatic
    fun start(context: Context, email: String?) {
        AtsManagerHelper.appContext = context.applicationContext
        FlintRepository.envelopeProvider = { envelope?.envelope }
        AtsFacade.initialize(LRAtsConfiguration(CONFIGURATION_ID)) { ready, error ->
            logDebug(this, "ATS ready: $ready ${error?.message.orEmpty()}")
            if (ready && !email.isNullOrBlank()) {
                AtsFacade.registerIdentifier(LREmailIdentifier(email)) { newEnvelope, _ ->
                    if (newEnvelope != null) {
                        envelope = newEnvelope
                    }
                }
            }
        }
    }
}
