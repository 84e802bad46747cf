/*
 * Relays each invocation to ItemFlipPresenter.handleBack and holds no state beyond the
 * presenter reference.
 */
package app.compose.singletons


internal class BackPressRelay(private val presenter: ItemFlipPresenter) : Function0<Unit> {
    fun handleBackPress() {
        presenter.handleBack()
    }

    override fun invoke() = handleBackPress()
}
