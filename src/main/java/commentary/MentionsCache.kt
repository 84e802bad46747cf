package commentary

import androidx.collection.LruCache
import app.feed.MentionEditor

/**
 * Caches mention editors by id so they can be retrieved later.
 */
object MentionsCache {
    private val mentionsCache = LruCache<String, MentionEditor>(10)

    fun removeMentions(id: String) {
        mentionsCache.remove(id)
    }

    fun getMentions(id: String): MentionEditor = mentionsCache.get(id) ?: MentionEditor()

    fun putMentions(id: String, mentionsString: MentionEditor) {
        mentionsCache.put(id, mentionsString)
    }

}
