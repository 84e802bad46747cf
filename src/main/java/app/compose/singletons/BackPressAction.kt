/*
 * Wraps ItemFlipPresenter.handleBack as a no-argument function, so invoking it forwards a
 * back press.
 */
package app.compose.singletons


internal class BackPressAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleBack()
    }

    override fun invoke() = handleBackPress()
}
