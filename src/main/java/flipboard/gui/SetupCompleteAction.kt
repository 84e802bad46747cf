package flipboard.gui

internal class SetupCompleteAction(
    private val carousel: HomeCarouselView
) : Function0<Unit> {

    override fun invoke() {
        carousel.applyNewlyAddedSection()

        if (carousel.isSearchTooltipEnabled) {
            carousel.updateSearchTooltip()
        }
    }
}
