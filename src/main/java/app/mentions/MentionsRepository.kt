/*
 * Fetches profile search results for a mention query on the IO dispatcher and maps the first
 * stream's items to Mention objects, turning a missing username, userid or title into an empty
 * string.
 */
package app.mentions

import app.feed.Mention
import api.client.FlapService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MentionsRepository(
    private val flapService: FlapService
){
    suspend fun searchMentions(query: String): List<Mention> {
        return withContext(Dispatchers.IO) {
            // A failed response, or a missing body, stream or item list, yields an empty list.
            flapService.searchSectionCategories(query, "profile")
                .takeIf { it.isSuccessful }
                ?.body()
                ?.stream?.firstOrNull()?.searchResultItems?.map {
                    Mention(
                        username = it.username ?: "",
                        userId = it.userid ?: "",
                        userDisplayName = it.title ?: "",
                        userAvatarUrl = it.imageURL,
                        remoteId = it.remoteid,
                        description = it.description
                    )
                } ?: emptyList()
        }
    }
}
