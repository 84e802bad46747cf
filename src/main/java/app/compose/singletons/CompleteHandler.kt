/*
 * A two-argument callback that forwards a nullable magazine title and a nullable Throwable, unchanged and in
 * that order, to ItemFlipPresenter.onFlipResult.
 */
package app.compose.singletons


internal class CompleteHandler(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(magazineTitle: String?, error: Throwable?) {
        presenter.onFlipResult(magazineTitle, error)
    }

    override fun invoke(magazineTitle: String?, error: Throwable?) = reportCompletion(magazineTitle, error)
}
