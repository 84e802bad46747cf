package flipboard.gui.board

import ro.Consumer

class BoardsRefreshConsumer(private val view: CreateBoardPageView) : Consumer<Any> {

    private operator fun invoke(it: Any) {
        view.reloadBoards()
    }

    override fun accept(t: Any) {
        invoke(t)
    }
}
