package flipboard.gui.board

import flipboard.service.UserOnlyRequest
import io.reactivex.rxjava3.functions.Predicate
class BoardsTypeFilter : Predicate<Any> {
    override fun test(it: Any): Boolean {
        return it is UserOnlyRequest
    }

    companion object {
        @JvmField
        val INSTANCE: BoardsTypeFilter = BoardsTypeFilter()
    }
}
