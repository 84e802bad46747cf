// A stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary), which no registry
// serves. It answers as the library does where no privacy law applies: loading a message shows
// nothing, stores "not applicable" for each campaign of the configuration, and reports consent as
// ready and the flow as finished. Only the members the app uses are here.
package com.sourcepoint.cmplibrary

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure
import com.sourcepoint.cmplibrary.exception.CampaignType
import com.sourcepoint.cmplibrary.model.ConsentAction
import com.sourcepoint.cmplibrary.model.PMTab
import com.sourcepoint.cmplibrary.model.exposed.SPConsents
import com.sourcepoint.cmplibrary.model.exposed.SpConfig
import com.sourcepoint.cmplibrary.util.ConsentStore
import org.json.JSONObject

interface SpConsentLib {
    fun loadMessage(authId: String?)

    fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType)

    fun dispose()
}

/** What the library tells its host: views to show and hide, consent changes, errors. */
interface SpClient {
    fun onNativeMessageReady(message: MessageStructure, messageController: NativeMessageController)
    fun onSpFinished(sPConsents: SPConsents)
    fun onNoIntentActivitiesFound(url: String)
    fun onAction(view: View, consentAction: ConsentAction): ConsentAction
    fun onConsentReady(consent: SPConsents)
    fun onUIFinished(view: View)
    fun onUIReady(view: View)
    fun onError(error: Throwable)
    fun onMessageReady(message: JSONObject) {}
}

interface NativeMessageController {
    fun removeNativeView(view: View)
}

internal class UnregulatedConsentLib(
    private val activity: Activity,
    private val spConfig: SpConfig,
    private val spClient: SpClient,
) : SpConsentLib {
    private val handler = Handler(Looper.getMainLooper())
    private var disposed = false

    override fun loadMessage(authId: String?) {
        ConsentStore.storeNotApplicable(activity, spConfig.campaigns)
        finish()
    }

    override fun loadPrivacyManager(pmId: String, pmTab: PMTab, campaignType: CampaignType) {
        finish()
    }

    override fun dispose() {
        disposed = true
        handler.removeCallbacksAndMessages(null)
    }

    private fun finish() {
        handler.post {
            if (!disposed) {
                val consents = ConsentStore.userConsents(activity)
                spClient.onConsentReady(consents)
                spClient.onSpFinished(consents)
            }
        }
    }
}
