package app.ads2

import flipboard.model.UserCommsItem
import ro.e_2

internal class ItemConsumer(private val consumer: (UserCommsItem) -> Unit) : e_2<UserCommsItem> {
    override fun accept(t: UserCommsItem) {
        consumeItem(t)
    }

    fun consumeItem(item: UserCommsItem) {
        consumer(item)
    }
}
