/*
 * Invoking this no-argument function forwards straight to ItemFlipPresenter.handleBack,
 * with no checks or state of its own.
 */
package app.compose.singletons


internal class CloseBackPressAction(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleBack()
    }

    override fun invoke() = handleBackPress()
}
