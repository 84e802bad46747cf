/*
 * Copies the first board's root topic id, or the fixed fallback string, onto the given section and
 * saves it if changed. An empty results list leaves the section untouched.
 */
package flipboard.service

import flipboard.model.BoardsResponse
import io.reactivex.rxjava3.functions.Consumer
internal class RootTopicUpdater(private val section: Section) : Consumer<BoardsResponse> {
    override fun accept(boardInfo: BoardsResponse) {
        val board = boardInfo.results.firstOrNull() ?: return
        section.meta.rootTopic = board.rootTopic?.remoteid ?: "no_root_topic-bag_board"
        section.saveIfModified()
    }
}
