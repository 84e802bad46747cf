/*
 * Forwards a refreshed boards response to the fast section switcher, which rebuilds its source
 * items from it.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse

/**
 * Handles boards refresh -> onSourcesLoaded
 */
internal class BoardsRefreshHandler(
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function1<BoardsResponse, Unit> {

    override fun invoke(boardsResponse: BoardsResponse) {
        fastSectionSwitcher.buildSourceItems(boardsResponse)
    }
}
