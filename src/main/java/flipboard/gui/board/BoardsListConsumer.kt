/*
 * Forwards each emitted list of topics to the page's showBoards, which replaces what the board
 * list displays.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import io.reactivex.rxjava3.functions.Consumer
internal class BoardsListConsumer(private val page: CreateBoardPageView) : Consumer<ArrayList<TopicInfo>> {
    override fun accept(boards: ArrayList<TopicInfo>) {
        page.showBoards(boards)
    }
}
