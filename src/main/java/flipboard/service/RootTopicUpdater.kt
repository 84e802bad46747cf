package flipboard.service

import flipboard.model.BoardsResponse
import ro.Consumer

internal class RootTopicUpdater(private val section: Section) : Consumer<BoardsResponse> {
    override fun accept(boardInfo: BoardsResponse) {
        section.meta.rootTopic = boardInfo.results.first().rootTopic?.remoteid ?: "no_root_topic-bag_board"
        section.saveIfModified()
    }
}
