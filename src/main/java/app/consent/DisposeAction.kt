/*
 * Deferred step that disposes the provider's session. ConsentReadyAction posts it.
 */
package app.consent

internal class DisposeAction(
    private val provider: BloomFilterNetworkProvider
) : Function0<Unit> {
    override fun invoke() {
        provider.getSession().dispose()
    }
}
