/*
 * Adds topics to the user's home: each topic's remote id is looked up among the user's sections
 * and the whole list goes to FavoritesManager in one background call.
 */
package app.ads2

import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.UserSession

internal class AddTopicsToHomeHandler(private val userSession: UserSession) : (Set<TopicInfo>) -> Unit {
    override fun invoke(addToHomeChoices: Set<TopicInfo>) {
        addSectionsToHome(addToHomeChoices)
    }

    fun addSectionsToHome(addToHomeChoices: Set<TopicInfo>) {
        val sections = addToHomeChoices.map { userSession.getSectionById(it.remoteid) }
        FavoritesManager.addFavorites(sections, "local_prompt").subscribeOnIoThread().observeOnMainThread().subscribe()
    }
}
