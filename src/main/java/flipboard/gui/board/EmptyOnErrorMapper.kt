/*
 * An error handler that turns any throwable into an empty observable, so a failing search
 * completes quietly with no items instead of erroring. EMPTY is one shared instance.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
internal class EmptyOnErrorMapper<T, R> : Function<Throwable, ObservableSource<ArrayList<TopicInfo>>> {
    override fun apply(error: Throwable): ObservableSource<ArrayList<TopicInfo>> {
        return Observable.empty()
    }

    companion object {
        @JvmField
        val EMPTY = EmptyOnErrorMapper<Any, Any>()
    }
}
