/*
 * Adapts a callback that takes a URL string into FlipComposeViewModel.onWebsiteSelectionComplete,
 * passing the URL through unchanged.
 */
package app.compose.singletons

import flip.FlipComposeViewModel

internal class WebsiteSelectionRef(private val viewModel: FlipComposeViewModel) : Function1<String, Unit> {
    fun selectWebsite(url: String) {
        viewModel.onWebsiteSelectionComplete(url)
    }

    override fun invoke(p1: String) = selectWebsite(p1)
}
