/*
 * A completion callback that hands the nullable URL and nullable error, unchanged and in order, to
 * ItemFlipPresenter.onFlipResult; SubmitAction passes it to submitPost.
 */
package app.compose.singletons


internal class CompletionCallback(private val presenter: ItemFlipPresenter) : Function2<String?, Throwable?, Unit> {
    fun reportCompletion(url: String?, error: Throwable?) {
        presenter.onFlipResult(url, error)
    }

    override fun invoke(url: String?, error: Throwable?) = reportCompletion(url, error)
}
