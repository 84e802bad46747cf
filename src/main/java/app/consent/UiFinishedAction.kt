/*
 * Tells the consent view that the given View is ready. It then logs onUIFinished with a null
 * payload, so the log always follows the callback.
 */
package app.consent

import android.view.View

internal class UiFinishedAction(
    private val view: View,
    private val provider: BloomFilterNetworkProvider
) : Function0<Unit> {
    override fun invoke() {
        provider.getView().onViewReady(view)
        provider.getLogger().logUi(
            "onUIFinished",
            "onUIFinished",
            null
        )
    }
}
