package flipboard.gui.board

import flipboard.model.TopicInfo
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

internal class EmptyOnErrorMapper<T, R> : Function<Throwable, ObservableSource<ArrayList<TopicInfo>>> {
    override fun apply(it: Throwable): ObservableSource<ArrayList<TopicInfo>> {
        return Observable.empty()
    }

    companion object {
        @JvmField
        val EMPTY = EmptyOnErrorMapper<Any, Any>()
    }
}
