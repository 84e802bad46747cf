/*
 * Each call returns a newly constructed commentary result item typed for feed items.
 */
package flipboard.model

internal object FeedItemCommentaryClosure2 : Function0<CommentaryResult.Item<FeedItem>> {
    override fun invoke(): CommentaryResult.Item<FeedItem> {
        return CommentaryResult.Item<FeedItem>()
    }
}
