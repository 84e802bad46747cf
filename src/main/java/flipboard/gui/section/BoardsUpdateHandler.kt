/*
 * Passes an updated boards response straight to the switcher's buildSourceItems, so the source
 * list is rebuilt from it.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse

/**
 * Handles boards update -> onSourcesLoaded
 */
internal class BoardsUpdateHandler(
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function1<BoardsResponse, Unit> {

    override fun invoke(boardsResponse: BoardsResponse) {
        fastSectionSwitcher.buildSourceItems(boardsResponse)
    }
}
