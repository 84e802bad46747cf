package app.feed

import com.flipboard.data.models.ValidSectionLink

/** A group (package, franchise) of items shown together under a title. */
class GroupItem<T>(
    core: PostCore<T>,
    val title: String?,
    val items: List<FeedItem2<T>>,
    val sectionLink: ValidSectionLink?,
    val numbered: Boolean,
    val description: String?,
    val style: String?,
    val preferredLayoutStyle: String?,
    val groupType: String?,
) : FeedItem2<T>("group", core) {
    val hasItems: Boolean
        get() = items.isNotEmpty()
}
