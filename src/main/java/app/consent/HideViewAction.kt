/*
 * When invoked, hands the closed View to the consent view's onViewClosed callback.
 */
package app.consent

import android.view.View

internal class HideViewAction(
    private val provider: BloomFilterNetworkProvider,
    private val view: View
) : Function0<Unit> {
    override fun invoke() {
        provider.getView().onViewClosed(view)
    }
}
