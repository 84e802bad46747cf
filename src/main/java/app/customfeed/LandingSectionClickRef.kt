/*
 * Forwards a clicked expandable section on the landing page to the view model's handler.
 */
package app.customfeed

internal class LandingSectionClickRef(private val viewModel: CustomFeedViewModel) : (SelectedSection) -> Unit {
    override fun invoke(section: SelectedSection) {
        viewModel.onLandingPageExpandableSectionClick(section)
    }
}
