/*
 * Deletes a list of boards through the account service API and, when the server reports success,
 * pushes a section fetch request for each board so the current user's matching sections reload.
 * The request runs on the IO thread, and its response is observed on the computation thread before
 * BoardDeleteConsumer sees it.
 */
package ads

import app.util.observeOnComputation
import app.util.subscribeOnIoThread
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetchRequest
import flipboard.service.UserSession
import oo.l_2
import oo.o_2
import ro.e_2
import ro.f_2

object BoardDeleteFunction : f_2<List<TocSection>, o_2<out FlipboardBaseResponse>> {
    override fun apply(relatedBoardsToDelete: List<TocSection>): o_2<out FlipboardBaseResponse> {
        return deleteRelatedBoards(relatedBoardsToDelete)
    }

    fun deleteRelatedBoards(relatedBoardsToDelete: List<TocSection>): l_2<FlipboardBaseResponse> {
        // An empty list makes no API call at all.
        return if (relatedBoardsToDelete.isNotEmpty()) {
            // Boards without a boardId are left out of the request, but every board in the
            // original list still reaches the consumer and gets a fetch request.
            FlipboardManager.instance.accountService.api.deleteBoards(
                    relatedBoardsToDelete.mapNotNull { it.boardId })
                    .subscribeOnIoThread()
                    .observeOnComputation()
                    .E(BoardDeleteConsumer(relatedBoardsToDelete))
        } else {
            l_2.I()
        }
    }

    class BoardDeleteConsumer(private val boards: List<TocSection>) : e_2<FlipboardBaseResponse> {
        override fun accept(baseResponse: FlipboardBaseResponse) {
            // A failed response refreshes nothing.
            if (baseResponse.success) {
                for (board in boards) {
                    UserSession.sectionEvents.push(SectionFetchRequest(FlipboardManager.instance.currentUser, FlipboardManager
                            .instance.currentUser.getSectionById(board.remoteid)))
                }
            }
        }
    }
}
