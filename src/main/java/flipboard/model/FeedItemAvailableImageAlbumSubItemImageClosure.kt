/*
 * Stateless function that maps a feed item to its availableImage, which may be null.
 */
package flipboard.model

internal object FeedItemAvailableImageAlbumSubItemImageClosure : Function1<FeedItem, Image?> {
    override fun invoke(item: FeedItem): Image? {
        return item.availableImage
    }
}
