package filters

import com.flipboard.data.models.Magazine

/** Picks the magazines whose remote ids are listed (the ones the user unsubscribed from). */
class ItemFilter(private val remoteIds: Collection<String>) {
    fun matches(item: Any?): Boolean = item is Magazine && item.remoteid in remoteIds
}
