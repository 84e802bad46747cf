package flipboard.gui.board

import flipboard.model.TopicInfo
import oo.Observable
import oo.ObservableSource
import ro.Function

object SectionSearchErrorSuppressor : Function<Throwable, ObservableSource<out List<TopicInfo>>> {
    fun emptyOnError(error: Throwable): ObservableSource<out List<TopicInfo>> = Observable.I()
    override fun apply(error: Throwable): ObservableSource<out List<TopicInfo>> = emptyOnError(error)
}
