/*
 * Step run when consent is ready. It logs the event, loads the page, and notifies the view only if
 * the view is extended. It then posts DisposeAction to the UI handler rather than disposing
 * inline.
 */
package app.consent

import model.ClickEvent

internal class ConsentReadyAction(
    private val view: BloomFilterNetworkProvider,
    private val consent: String,
    private val page: ClickEvent
) : Function0<Unit> {
    override fun invoke() {
        view.getLogger().logEvent(
            "onConsentReady",
            "onConsentReady",
            consent
        )
        view.getView().loadPage(page)
        view.getView().let {
            // Plain ConsentView implementations never receive the consent string here.
            if (it is ConsentViewExtended)
                it.notifyReady(consent)
        }
        view.getUiHandler().post(DisposeAction(view))
    }
}
