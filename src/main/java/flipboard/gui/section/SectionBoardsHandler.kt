/*
 * Receives the boards response after a section edit and lets the switcher rebuild its source items
 * from it.
 */
package flipboard.gui.section

import flipboard.model.BoardsResponse

/**
 * Handles section boards -> onSourcesLoaded
 */
internal class SectionBoardsHandler(
    private val fastSectionSwitcher: FastSectionSwitcher
) : Function1<BoardsResponse, Unit> {

    override fun invoke(boardsResponse: BoardsResponse) {
        fastSectionSwitcher.buildSourceItems(boardsResponse)
    }
}
