/*
 * Forwards the nullable magazine title and the nullable error, both unchanged, to
 * ItemFlipPresenter.onFlipResult, whether or not an error is present.
 */
package app.compose.singletons


internal class ErrorCallback(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(magazineTitle: String?, error: Throwable?) {
        presenter.onFlipResult(magazineTitle, error)
    }

    override fun invoke(magazineTitle: String?, error: Throwable?) = reportCompletion(magazineTitle, error)
}
