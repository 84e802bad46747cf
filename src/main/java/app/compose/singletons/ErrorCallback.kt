/*
 * Forwards the nullable URL and the nullable error, both unchanged, to
 * ItemFlipPresenter.onFlipResult, whether or not an error is present.
 */
package app.compose.singletons


internal class ErrorCallback(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(url: String?, error: Throwable?) {
        presenter.onFlipResult(url, error)
    }

    override fun invoke(url: String?, error: Throwable?) = reportCompletion(url, error)
}
