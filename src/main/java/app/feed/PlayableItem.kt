/*
 * An item of type "audio" holding the media URL and its display metadata, with the author name and
 * link read through from its Author2.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** An audio item (podcast episode, track) the app can play. */
class PlayableItem<T>(
    core: PostCore<T>,
    private val author: Author2,
    val mediaUrl: String,
    val title: String?,
    val artist: String?,
    val program: String?,
    val description: String?,
    val artworkUrl: ValidImage?,
) : FeedItem2<T>("audio", core), AuthorInfo {
    /**
     * The id is the one held by the item's PostCore.
     */
    val id: String
        get() = core.id
    override val authorName: String
        get() = author.authorName
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
}
