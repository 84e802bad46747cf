package app.ads2

import flipboard.model.UserCommsItem
import ro.e_2

internal class CacheItemConsumer(private val key: String) : e_2<UserCommsItem> {
    override fun accept(t: UserCommsItem) {
        cacheItem(t)
    }

    fun cacheItem(item: UserCommsItem) {
        UserCommsHelper.items[key] = item
    }
}
