/*
 * A no-argument action that asks FlipComposeViewModel to clear its status through clearStatus on
 * each invocation.
 */
package app.compose.singletons

import flip.FlipComposeViewModel

internal class ClearStatusAction(private val viewModel: FlipComposeViewModel) : Function0<Unit> {
    fun requestClearStatus() {
        viewModel.clearStatus()
    }

    override fun invoke() = requestClearStatus()
}
