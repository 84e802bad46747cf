/*
 * Base of the video kinds: each subclass passes its type string, and the title, excerpt, cover
 * image and author live here.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** A video item (a hosted video file or a YouTube video). */
abstract class Video<T>(
    type: String,
    core: PostCore<T>,
    val title: String?,
    val excerpt: String?,
    val coverImage: ValidImage?,
    private val author: Author2,
) : FeedItem2<T>(type, core), AuthorInfo {
    override val authorName: String
        get() = author.authorName
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
    /**
     * The author's avatar from Author2; it may be null.
     */
    val authorImage: ValidImage?
        get() = author.image
}
