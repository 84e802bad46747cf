/*
 * Notifies the view model that the landing page step is complete when invoked.
 */
package app.customfeed

internal class LandingCompleteRef(private val viewModel: CustomFeedViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.onLandingPageComplete()
    }
}
