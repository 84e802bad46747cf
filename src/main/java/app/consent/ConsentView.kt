/*
 * Callbacks that the consent actions in this package call on the host UI: showing a native
 * message, loading pages, view ready and closed events, and errors.
 */
package app.consent

import android.view.View
import com.sourcepoint.cmplibrary.NativeMessageController as ConsentDependencies
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure as NativeMessage
import com.sourcepoint.cmplibrary.model.ConsentAction
import model.ClickEvent

interface ConsentView {
    /**
     * In the actions shown, the second argument is the BloomFilterNetworkProvider itself, passed
     * as the ConsentDependencies.
     */
    fun showConsent(message: NativeMessage, bloomFilterCache: ConsentDependencies)
    fun showPage(url: ClickEvent)
    fun handleConsentAction(view: View, consentAction: ConsentAction): ConsentAction?
    fun runScript(script: String)
    fun onViewReady(viewHandler: View)
    fun loadPage(url: ClickEvent)
    fun onViewClosed(viewHandler: View)
    fun onError(error: Throwable)
}
