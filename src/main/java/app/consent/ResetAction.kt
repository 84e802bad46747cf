/*
 * Clears the provider's stored preferences, then reports GET_MSG_ERROR through the session, in
 * that order.
 */
package app.consent

import model.ConsentErrorCode

internal class ResetAction(
    private val provider: BloomFilterNetworkProvider
) : Function0<Unit> {
    override fun invoke() {
        provider.getPreferences().clear()
        provider.getSession().sendError(ConsentErrorCode.GET_MSG_ERROR)
    }
}
