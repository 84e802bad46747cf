package app.customfeed

internal class LandingSectionClickRef(private val viewModel: CustomFeedViewModel) : (LandingPageExpandableSections) -> Unit {
    override fun invoke(section: LandingPageExpandableSections) {
        viewModel.onLandingPageExpandableSectionClick(section)
    }
}
