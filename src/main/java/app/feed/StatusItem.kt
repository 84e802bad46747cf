/*
 * Status item of type "status" carrying text, section links and style; its author name and author
 * link are read from the private author.
 */
package app.feed

import com.flipboard.data.models.ValidSectionLink

class StatusItem<T>(
    core: PostCore<T>,
    private val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    private val author: Author2,
    val style: String?,
) : FeedItem2<T>("status", core), AuthorInfo {

    override val authorName: String
        get() = author.authorName

    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink

}
