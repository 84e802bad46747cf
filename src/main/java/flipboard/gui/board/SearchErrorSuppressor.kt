/*
 * RxJava error-resume step that swaps any error for an empty Observable, so a failed search
 * completes with no results instead of signalling the error.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
object SearchErrorSuppressor : Function<Throwable, ObservableSource<out List<TopicInfo>>> {
    fun emptyOnError(error: Throwable): ObservableSource<out List<TopicInfo>> = Observable.empty()
    override fun apply(error: Throwable): ObservableSource<out List<TopicInfo>> = emptyOnError(error)
}
