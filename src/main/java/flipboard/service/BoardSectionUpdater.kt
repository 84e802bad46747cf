/*
 * For each board in the response, gets or creates the current user's section by remote id, stores
 * the board's root topic id (or the fixed fallback string) in its meta, and saves only if
 * modified. updateBoardSections simply calls accept, so the object also works as a plain function.
 */
package flipboard.service

import app.ads2.CrashlyticsLogger
import serialization.BinaryDecoder
import flipboard.model.BoardsResponse
import io.reactivex.rxjava3.functions.Consumer
internal object BoardSectionUpdater : Consumer<BoardsResponse> {
    fun updateBoardSections(boardInfo: BoardsResponse) = accept(boardInfo)

    override fun accept(boardInfo: BoardsResponse) {
        boardInfo.results.forEach { rawSection ->
            if (rawSection.remoteid.isEmpty() || rawSection.boardId.isNullOrEmpty()) {
                CrashlyticsLogger.logException(IllegalStateException("board remoteid or boardId should not be null or empty"), BinaryDecoder.toJson(rawSection))
                return@forEach
            }
            val section: Section =
                AppManager.instance.currentUser.getOrCreateSection(rawSection.remoteid, rawSection.feedType, rawSection.title, rawSection.service, null, false)
            section.meta.rootTopic = rawSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.saveIfModified()
        }
    }
}
