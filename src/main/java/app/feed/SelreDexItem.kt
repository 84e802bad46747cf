/*
 * Data class item of type "selreDex", so its equality and copy cover core and author. Author name,
 * link and image are read from author.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class SelreDexItem<T>(
    override val core: PostCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: Author2,
) : FeedItem2<T>("selreDex", core), AuthorInfo {
    override val authorName: String
        get() = author.authorName

    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink

    val authorImage: ValidImage?
        get() = author.image
}
