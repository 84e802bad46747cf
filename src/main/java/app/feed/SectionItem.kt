/*
 * Section feed item of type "section" built on UrlItem. Its author name, author link and image are
 * read from the private author on each access.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class SectionItem<T>(
    core: PostCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    private val author: Author2,
    val isStoryboardSection: Boolean,
    val followers: Int?,
) : UrlItem<T>("section", core, sourceUrl, openUrl), AuthorInfo {

    /**
     * Copied once from sectionLink.remoteId when the item is built, so it is a stored value and
     * not re-read.
     */
    val sectionKey: String = sectionLink.remoteId

    override val authorName: String
        get() = author.authorName

    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink

    val authorImage: ValidImage?
        get() = author.image
}
