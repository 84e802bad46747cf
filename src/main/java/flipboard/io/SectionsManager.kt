/*
 * The sections shown in the home carousel: the user's home favourites, loaded through
 * FavoritesManager. Listeners hear SetupComplete whenever a fresh list of favourites came in
 * (after a refresh, an add, a removal or a move), so they can reload the carousel.
 */
package flipboard.io

import flipboard.service.Section
import flipboard.service.SettingsPrefs
import io.reactivex.rxjava3.core.Observable
import org.json.JSONArray
import org.json.JSONException

object SectionsManager {

    sealed class Event {
        /** A fresh list of favourites is in. */
        object SetupComplete : Event()
    }

    fun events(): Observable<Event> =
        FavoritesManager.eventSubject.events()
            .filter { it is FavoritesManager.FavoritesEvent.Loaded }
            .map { Event.SetupComplete }

    /** Fetches the favourites again; [events] reports when they are in. */
    fun refresh() {
        FavoritesManager.reloadFavoritesNow()
    }

    /** The favourites, from the cache when it is current, else from the server. */
    fun loadSections(): Observable<SectionsResult> =
        FavoritesManager.fetchFavorites().map { SectionsResult(it.favorites) }

    /** Adds [section] to the home favourites. */
    fun addSection(section: Section, navFrom: String): Observable<FavoritesAndOptOuts> =
        FavoritesManager.addFavorite(section, navFrom)

    /** How many searches the user has made that are kept as recent searches. */
    fun searchCount(): Int {
        val json = SettingsPrefs.getSettingsPrefs().getString("recent_search_suggestions", null)
        if (json.isNullOrBlank()) return 0
        return try {
            JSONArray(json).length()
        } catch (e: JSONException) {
            0
        }
    }
}

/** The sections loaded for the home carousel, in order. */
data class SectionsResult(val sections: List<Section>)
