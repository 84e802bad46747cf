/*
 * Deletes a list of boards through the account service API and, when the server reports success,
 * pushes a section fetch request for each board so the current user's matching sections reload.
 * The request runs on the IO thread, and its response is observed on the main thread before
 * BoardDeleteConsumer sees it.
 */
package ads

import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.SectionFetchRequest
import flipboard.service.UserSession
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
object BoardDeleteFunction : Function<List<TocSection>, ObservableSource<out FlipboardBaseResponse>> {
    override fun apply(relatedBoardsToDelete: List<TocSection>): ObservableSource<out FlipboardBaseResponse> {
        return deleteRelatedBoards(relatedBoardsToDelete)
    }

    fun deleteRelatedBoards(relatedBoardsToDelete: List<TocSection>): Observable<FlipboardBaseResponse> {
        // An empty list makes no API call at all.
        return if (relatedBoardsToDelete.isNotEmpty()) {
            // Boards without a boardId are left out of the request, but every board in the
            // original list still reaches the consumer and gets a fetch request.
            FlipboardManager.instance.accountService.api.deleteBoards(
                    relatedBoardsToDelete.mapNotNull { it.boardId })
                    .subscribeOnIoThread()
                    .observeOnMainThread()
                    .doOnNext(BoardDeleteConsumer(relatedBoardsToDelete))
        } else {
            Observable.empty()
        }
    }

    class BoardDeleteConsumer(private val boards: List<TocSection>) : Consumer<FlipboardBaseResponse> {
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
