/*
 * On completion, handles the carousel's newly added section, then refreshes the search tooltip
 * only when that tooltip is enabled.
 */
package flipboard.gui

internal class SetupCompleteAction(
    private val carousel: HomeCarouselView
) : Function0<Unit> {

    override fun invoke() {
        carousel.handleNewlyAddedSection()

        if (carousel.searchTooltipEnabled) {
            carousel.updateSearchTooltip()
        }
    }
}
