/*
 * Rx consumer that passes each emitted item to an optional callback, doing nothing when the
 * callback is null.
 */
package app.ads2

import flipboard.model.UserCommsItem
import io.reactivex.rxjava3.functions.Consumer
internal class ItemConsumer(private val consumer: ((UserCommsItem) -> Unit)?) : Consumer<UserCommsItem> {
    override fun accept(t: UserCommsItem) {
        consumeItem(t)
    }

    fun consumeItem(item: UserCommsItem) {
        consumer?.invoke(item)
    }
}
