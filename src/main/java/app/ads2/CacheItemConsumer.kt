/*
 * Rx consumer that stores each emitted item in UserCommsManager.items under the fixed key given at
 * construction, replacing any earlier entry for that key.
 */
package app.ads2

import flipboard.model.UserCommsItem
import io.reactivex.rxjava3.functions.Consumer
internal class CacheItemConsumer(private val key: String) : Consumer<UserCommsItem> {
    override fun accept(t: UserCommsItem) {
        cacheItem(t)
    }

    fun cacheItem(item: UserCommsItem) {
        UserCommsManager.items[key] = item
    }
}
