package app.feed

import com.flipboard.data.models.ValidSectionLink

/** Someone's activity (a like, a flip ...) on another item, [item]. */
class ActivityItem<T>(
    core: PostCore<T>,
    private val author: Author2,
    val item: FeedItem2<T>,
) : FeedItem2<T>("activity", core), AuthorInfo {
    override val authorName: String
        get() = author.authorName
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
}
