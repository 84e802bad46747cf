/*
 * RxJava flat-map step that splits a customize-board response into one emission per topic group
 * and records in the shared singleGroup flag whether exactly one group came back.
 */
package flipboard.gui.board

import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
class CustomizeGroupsMapper(
    private val singleGroup: AtomicReference<Boolean?>
) : Function<CustomizeBoardResponse, ObservableSource<out TopicGroup>> {
    fun toTopicGroups(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<out TopicGroup> {
        // This is set before any group is emitted, so a consumer sharing the same reference sees
        // it while handling each group. Zero groups store false.
        singleGroup.set(customizeBoardResponse.groups.size == 1)
        return Observable.fromIterable(customizeBoardResponse.groups)
    }

    override fun apply(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<out TopicGroup> = toTopicGroups(customizeBoardResponse)
}
