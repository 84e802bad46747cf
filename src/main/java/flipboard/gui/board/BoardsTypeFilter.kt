/*
 * A reactive predicate that passes only UserOnlyRequest events. The shared INSTANCE lets callers
 * reuse a single filter object.
 */
package flipboard.gui.board

import flipboard.service.UserOnlyRequest
import io.reactivex.rxjava3.functions.Predicate
class BoardsTypeFilter : Predicate<Any> {
    override fun test(value: Any): Boolean {
        return value is UserOnlyRequest
    }

    companion object {
        @JvmField
        val INSTANCE: BoardsTypeFilter = BoardsTypeFilter()
    }
}
