/*
 * A two-argument callback that forwards a nullable URL and a nullable Throwable, unchanged and in
 * that order, to ItemFlipPresenter.onFlipResult.
 */
package app.compose.singletons


internal class CompleteHandler(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(url: String?, error: Throwable?) {
        presenter.onFlipResult(url, error)
    }

    override fun invoke(url: String?, error: Throwable?) = reportCompletion(url, error)
}
