/*
 * Calls the view model's source-search reset once per run of this suspending effect.
 */
package app.customfeed

import kotlinx.coroutines.CoroutineScope

internal class LoadFinishedEffect(private val presenter: CustomFeedPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.viewModel.resetSourceSearch()
    }
}
