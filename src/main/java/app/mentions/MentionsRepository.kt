package app.mentions

import app.feed.Mention
import api.client.FlapService
import kotlinx.coroutines.withContext
import xs.b1_2

class MentionsRepository(
    private val flapService: FlapService
){
    suspend fun searchMentions(query: String): List<Mention> {
        return withContext(b1_2.b()) {
            flapService.searchCategories(query, "profile")
                .takeIf { it.isSuccessful }
                ?.body()
                ?.stream?.firstOrNull()?.searchResultItems?.map {
                    Mention(
                        username = it.username ?: "",
                        userId = it.userid ?: "",
                        fullName = it.title ?: "",
                        imageUrl = it.imageURL,
                        remoteId = it.remoteid,
                        description = it.description
                    )
                } ?: emptyList()
        }
    }
}
