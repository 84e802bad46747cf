/*
 * Forwards each invocation to ItemFlipPresenter.handleBack, returning Unit and keeping no
 * state.
 */
package app.compose.singletons


internal class ExitAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleBack()
    }

    override fun invoke() = handleBackPress()
}
