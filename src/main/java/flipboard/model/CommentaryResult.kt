package flipboard.model

import base.BaseModel
import flipboard.model.flapresponse.CommentaryStats
import app.util.firstMatching

class CommentaryResult<T>(val items: List<Item<T>> = emptyList()) : FlapObjectResult<Any?>() {
    val profileMetrics: List<Metric>?
        get() = items.firstOrNull()?.profileMetrics

    /**
     * Represents a single item in a [CommentaryResult].
     */
    class Item<T>(
        val id: String? = null,
        likeCount: Int = 0,
        commentCount: Int = 0,
        shareCount: Int = 0,
        val commentary: MutableList<Commentary> = ArrayList(),
        val profileMetrics: List<Metric>? = null,
        var ttl: Long = 0,
        val subscribersCount: Int = 0,
        val authorFollowerCount: Int = 0,
        val authorFediverseFollowerCount: Int? = null,
        @JvmField var item: T? = null,
        val global: CommentaryStats? = null,
    ) : BaseModel() {

        private var likeCount: Int = likeCount
        private var commentCount: Int = commentCount
        private var shareCount: Int = shareCount

        /**
         * It might happen that our local in-memory cache has more comments
         * than the returned API data.
         *
         * This can be the case if a user leaves a comment,
         * which gets added locally, before the data from the server is consumed.
         *
         * So, we merge both datasets and append the local-only comments
         * to the comments list of the new item,
         * so they won't get overridden by the server API response
         * or by the local-persisted data.
         */
        fun mergeInto(newResultItem: Item<T>): Item<T> {
            // Create a set, unique for id property,
            // with all the comments in new item
            val commentsInNewResultItem = mutableSetOf<String>()
            newResultItem.commentary.let { commentary ->
                commentary.forEach { comment ->
                    comment.id?.let { commentsInNewResultItem.add(it) }
                }
            }

            // Find all the comments in the current (old) item
            // which are **NOT** already in newResultItem
            this.commentary.filterTo(newResultItem.commentary) { comment: Commentary ->
                comment.id?.let {

                    // Notice that Set.add returns *false* if element was already in the set, *true* otherwise
                    commentsInNewResultItem.add(it)
                } == true
            }
            return newResultItem
        }

        fun hasChanged(other: Item<T>): Boolean {
            return commentCount != other.commentCount
                    || likeCount != other.likeCount
                    || shareCount != other.shareCount
                    || profileMetrics != other.profileMetrics
                    || !CommentaryStats.areEqual(global, other.global)
        }

        private fun recursiveRemoveComment(cToRemove: Commentary, comment: Commentary) {
            val referredByItems = comment.referredByItems
            if (referredByItems != null) {
                if (referredByItems.remove(cToRemove)) {
                    --commentCount
                } else {
                    for (referredCom in referredByItems) {
                        recursiveRemoveComment(cToRemove, referredCom!!)
                    }
                }
            }
        }

        fun isLiked(service: String, userId: String): Boolean {
            return commentary.any {
                it.isLike && it.service == service && it.userid == userId
            }
        }

        fun setLiked(
            newLiked: Boolean,
            service: String,
            userId: String,
            authorUsername: String?,
            authorDisplayName: String?,
            imageUrl: String?
        ): Boolean {
            val existingLike = commentary.firstMatching(!newLiked) { e: Commentary ->
                e.isLike && e.service == service && e.userid == userId
            }
            return if (newLiked && existingLike == null) {
                commentary.add(
                    0,
                    Commentary.create(
                        "like",
                        service,
                        userId,
                        authorUsername,
                        authorDisplayName,
                        imageUrl
                    )
                )
                ++likeCount
                global?.let { it.likeCount += 1 };
                true
            } else if (!newLiked && existingLike != null) {
                --likeCount
                global?.let { it.likeCount -= 1 };
                true
            } else {
                false
            }
        }

        fun setShared(
            service: String,
            userId: String,
            authorUsername: String?,
            authorDisplayName: String?,
            authorImage: String?
        ) {
            val existingShare = commentary.firstMatching { e: Commentary ->
                e.isShare && e.service == service && e.userid == userId
            }
            if (existingShare == null) {
                commentary.add(
                    0,
                    Commentary.create(
                        "share",
                        service,
                        userId,
                        authorUsername,
                        authorDisplayName,
                        authorImage
                    )
                )
                ++shareCount
                global?.let { it.shareCount += 1 };
            }
        }

        @JvmOverloads
        fun commentCount(preferGlobal: Boolean = false): Int {

            if (preferGlobal && this.global != null) {
                return global!!.commentCount;
            }

            return commentCount;
        }

        fun removeComment(commentToRemove: Commentary) {
            if (commentary.remove(commentToRemove)) {
                --commentCount
            } else {
                commentary.forEach {
                    recursiveRemoveComment(commentToRemove, it)
                }
            }
        }

        @JvmOverloads
        fun likeCount(preferGlobal: Boolean = false): Int {

            if (preferGlobal && this.global != null) {
                return global!!.likeCount;
            }

            return likeCount;
        }

        @JvmOverloads
        fun shareCount(preferGlobal: Boolean = false): Int {

            if (preferGlobal && this.global != null) {
                return global!!.shareCount;
            }

            return shareCount;
        }


    }
}
