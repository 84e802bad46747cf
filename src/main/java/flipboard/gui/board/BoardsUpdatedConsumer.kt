/*
 * Calls setLoadingVisible on the held view whenever a UserOnlyRequest arrives, through the private
 * invoke operator; the request itself is never read.
 */
package flipboard.gui.board

import flipboard.service.UserOnlyRequest
import io.reactivex.rxjava3.functions.Consumer
class BoardsUpdatedConsumer(private val view: CreateBoardPageView) : Consumer<UserOnlyRequest> {

    private operator fun invoke(request: UserOnlyRequest) {
        view.setLoadingVisible()
    }

    override fun accept(t: UserOnlyRequest) {
        invoke(t)
    }
}
