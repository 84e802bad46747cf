/*
 * Serializable model for one commentary entry: an id, a comments page key, a count and a tree of
 * commentary items. The texts property flattens that tree through collectTexts, and equals and
 * hashCode compare all four constructor fields, including the private id.
 */
package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.Item
import kotlinx.serialization.Serializable

@Serializable
class CommentaryResultItem(
    private val id: String? = null,
    val commentsPageKey: String? = null,
    val commentCount: Int? = null,
    val commentary: List<Item>? = null,
) {
    /**
     * Computed once on first access and then cached. For example, an item with id a whose referred
     * item has id b yields [a, b].
     */
    val texts: List<String> by lazy {
        buildList {
            collectTexts(this, commentary)
        }
    }

    override fun toString(): String {
        return "CommentaryResultItem(id=$id, commentsPageKey=$commentsPageKey, commentCount=$commentCount, commentary=$commentary)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentaryResultItem) return false
        if (id != other.id) return false
        if (commentsPageKey != other.commentsPageKey) return false
        if (commentCount != other.commentCount) return false
        if (commentary != other.commentary) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, using 31 as the multiplier; null
        // fields add 0.
        var result = id?.hashCode() ?: 0
        result = 31 * result + (commentsPageKey?.hashCode() ?: 0)
        result = 31 * result + (commentCount?.hashCode() ?: 0)
        result = 31 * result + (commentary?.hashCode() ?: 0)
        return result
    }

    // Walks the items and their nested items depth-first, collecting every non-null value.
    private fun collectTexts(data: MutableList<String>, commentary: List<Item>?) {
        // A null list adds nothing, which also ends the recursion at leaf items.
        commentary?.forEach {
            // Items with a null id are skipped, but their referredByItems are still walked.
            it.id?.let { id -> data.add(id) }
            collectTexts(data, it.referredByItems)
        }
    }
}
