/*
 * Clears the provider's stored preferences, then reports GET_MSG_ERROR through the session, in
 * that order.
 */
package app.consent

import model.ConsentErrorCode

internal class ResetAction(
    private val view: BloomFilterNetworkProvider
) : Function0<Unit> {
    override fun invoke() {
        view.getPreferences().clear()
        view.getSession().sendError(ConsentErrorCode.GET_MSG_ERROR)
    }
}
