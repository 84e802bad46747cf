/*
 * Caches the list of local location sections and remembers which one the user picked.
 * linksObservable serves the cache, or fetches the "local" lists on the I/O thread, caches the
 * result and sets selectedPosition. findLocalLocationIndex and saveLocalLocation map between
 * positions in that cached list and the section id stored in preferences. Until the list is
 * cached, the first returns -1 and the second does nothing.
 */
package app.ads2

import app.util.subscribeOnIoThread
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.MyListResult
import flipboard.service.FlipboardManager
import flipboard.service.getSettingsPrefs
import io.reactivex.rxjava3.core.Observable

object TvLocationStore {

    private var links: List<ValidSectionLink>? = null
    /**
     * Stays -1 until a fetch finds an item with proximityRank 1.
     */
    var selectedPosition = -1

    /**
     * Sets the links for this store.
     */
    @JvmStatic
    fun setLinks(links: List<ValidSectionLink>?) {
        this.links = links
    }

    /**
     * Returns a list links from the cache if set, otherwise performs a lookup of the links.
     */
    val linksObservable: Observable<List<ValidSectionLink>>
        get() {
            val currentLinks = links
            if (currentLinks != null) {
                return Observable.just(currentLinks)
            } else {
                return FlipboardManager.instance.accountService.client
                        .getThanksLists("local").let {
                            it.subscribeOnIoThread()
                        }.map { myListResult: MyListResult ->
                            val links = myListResult
                                    .items
                                    .mapIndexed { index, feedSection ->
                                        val link = ValidSectionLink(
                                                remoteId = feedSection.remoteid,
                                                title = feedSection.title,
                                                service = feedSection.service)

                                        // If several items have rank 1, the index of the last one
                                        // is kept.
                                        if (feedSection.proximityRank == 1) {
                                            selectedPosition = index
                                        }
                                        link
                                    }
                            // Caching here means later reads of linksObservable return this list
                            // without another request.
                            setLinks(links)
                            links
                        }
            }
        }

    fun findLocalLocationIndex(): Int {
        // Returns -1 when no location has been saved.
        val localLocationSectionId = getSettingsPrefs().getString("flipboard_tv_local_location", null)
                ?: return -1
        val cachedLinks = links ?: return -1
        // Also -1 when the saved id is not in the cached list.
        return cachedLinks.indexOfFirst { validSectionLink -> validSectionLink.remoteId == localLocationSectionId }
    }

    fun saveLocalLocation(position: Int) {
        val link = links?.get(position)
        if (link != null) {
            getSettingsPrefs().edit().putString("flipboard_tv_local_location", link.remoteId).apply()
        }
    }
}
