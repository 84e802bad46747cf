package flipboard.model

internal class FeedItemSetNewCommentaryClosure(private val reset: Boolean, private val commentary: CommentaryResult.Item<FeedItem>, private val item: FeedItem) : Function0<Unit> {
    override fun invoke() {
        if (reset) {
            if (!commentary.commentary.any { it.isFacepile }) {
                // pick out existing facepile and add it. ew.
                for (c in item.commentary.commentary) {
                    if (c.isFacepile) {
                        commentary.commentary.add(c)
                    }
                }
            }
            // replace whole commentary
            item.commentary = commentary
        } else {
            // add new commentaries to existing list
            item.commentary.commentary.addAll(commentary.commentary)
        }
        // then notify
        item.notifyCommentaryChanged()
    }
}
