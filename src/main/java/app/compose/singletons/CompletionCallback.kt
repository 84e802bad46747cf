/*
 * A completion callback that hands the nullable magazine title and nullable error, unchanged and in order, to
 * ItemFlipPresenter.onFlipResult; SubmitAction passes it to submitPost.
 */
package app.compose.singletons


internal class CompletionCallback(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(magazineTitle: String?, error: Throwable?) {
        presenter.onFlipResult(magazineTitle, error)
    }

    override fun invoke(magazineTitle: String?, error: Throwable?) = reportCompletion(magazineTitle, error)
}
