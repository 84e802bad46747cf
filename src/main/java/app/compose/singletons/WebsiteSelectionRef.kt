/*
 * Adapts a callback that takes a URL string into CreateFlipViewModel.onUrlEntered,
 * passing the URL through unchanged.
 */
package app.compose.singletons


internal class WebsiteSelectionRef(private val viewModel: CreateFlipViewModel) : Function1<String, Unit> {
    fun selectWebsite(url: String) {
        viewModel.onUrlEntered(url)
    }

    override fun invoke(url: String) = selectWebsite(url)
}
