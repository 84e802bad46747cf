/*
 * A URL item of type "album" carrying a title, an optional description and its images, with the
 * author name and link read through from its Author2.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** An album (gallery) of images. */
class AlbumItem<T>(
    core: PostCore<T>,
    private val author: Author2,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String,
    webUrl: String,
) : UrlItem<T>("album", core, sourceUrl, webUrl), AuthorInfo {
    /**
     * Both author properties are read from the private Author2 on each access.
     */
    override val authorName: String
        get() = author.authorName
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
}
