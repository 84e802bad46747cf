/*
 * Sends the error to the view first, then logs it.
 */
package app.consent

internal class ErrorAction(
    private val provider: BloomFilterNetworkProvider,
    private val e: Throwable
) : Function0<Unit> {
    override fun invoke() {
        provider.getView().onError(e)
        // If the throwable has a null message, toString logs the text "null" in both fields.
        provider.getLogger().logEvent(
            "onError",
            e.message.toString(),
            e.message.toString()
        )
    }
}
