/*
 * Rx consumer singleton that caches every result of a response in UserCommsManager.items keyed by
 * its id; when two results share an id, the later one is kept.
 */
package app.ads2

import flipboard.model.UserCommsResponse
import io.reactivex.rxjava3.functions.Consumer
internal object ResponseItemCacher : Consumer<UserCommsResponse> {
    override fun accept(t: UserCommsResponse) {
        cacheResponseItems(t)
    }

    fun cacheResponseItems(response: UserCommsResponse) {
        response.results.forEach {
            UserCommsManager.items[it.id] = it
        }
    }
}
