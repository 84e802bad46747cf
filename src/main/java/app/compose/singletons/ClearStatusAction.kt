/*
 * A no-argument action that asks CreateFlipViewModel to clear its status through clearStatus on
 * each invocation.
 */
package app.compose.singletons


internal class ClearStatusAction(private val viewModel: CreateFlipViewModel) : Function0<Unit> {
    fun requestClearStatus() {
        viewModel.clearStatus()
    }

    override fun invoke() = requestClearStatus()
}
