package app.ads2

import flipboard.model.UserCommsResponse
import ro.e_2

internal object ResponseItemCacher : e_2<UserCommsResponse> {
    override fun accept(t: UserCommsResponse) {
        cacheResponseItems(t)
    }

    fun cacheResponseItems(response: UserCommsResponse) {
        response.results.forEach {
            UserCommsHelper.items[it.id] = it
        }
    }
}
