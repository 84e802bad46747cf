/*
 * Step run when consent is ready. It logs the event, loads the page, and notifies the view only if
 * the view is extended. It then posts DisposeAction to the UI handler rather than disposing
 * inline.
 */
package app.consent

import model.ClickEvent

internal class ConsentReadyAction(
    private val provider: BloomFilterNetworkProvider,
    private val consent: String,
    private val page: ClickEvent
) : Function0<Unit> {
    override fun invoke() {
        provider.getLogger().logEvent(
            "onConsentReady",
            "onConsentReady",
            consent
        )
        provider.getView().loadPage(page)
        provider.getView().let {
            // Plain ConsentView implementations never receive the consent string here.
            if (it is ConsentViewExtended)
                it.notifyReady(consent)
        }
        provider.getUiHandler().post(DisposeAction(provider))
    }
}
