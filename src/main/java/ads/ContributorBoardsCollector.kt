/*
 * Keeps from a boards response only the boards with a non-empty boardId and remoteid and no root
 * topic remoteid, and stores them in the shared result reference.
 */
package ads

import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import kotlin.jvm.internal.Ref
import io.reactivex.rxjava3.functions.Consumer
class ContributorBoardsCollector (private val result: Ref.ObjectRef<List<TocSection>>) : Consumer<BoardsResponse> {
    private fun collectBoards(response: BoardsResponse) {
        result.element = response.results.filter { section ->
            (section.boardId != null) && (!section.boardId.isEmpty()) &&
            (section.remoteid.isNotEmpty()) && (section.rootTopic?.remoteid == null) }
    }

    override fun accept(response: BoardsResponse) {
        collectBoards(response)
    }
}
