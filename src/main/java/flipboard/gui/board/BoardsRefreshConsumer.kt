/*
 * Calls setLoadingVisible on the held view for each emitted value, whatever its type or content.
 */
package flipboard.gui.board

import io.reactivex.rxjava3.functions.Consumer
class BoardsRefreshConsumer(private val view: CreateBoardPageView) : Consumer<Any> {

    private operator fun invoke(value: Any) {
        view.setLoadingVisible()
    }

    override fun accept(t: Any) {
        invoke(t)
    }
}
