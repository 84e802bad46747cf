package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** The author of a valid feed item: display name, profile link, avatar and username. */
class Author2(
    name: String?,
    override val authorSectionLink: ValidSectionLink?,
    val image: ValidImage?,
    val username: String?,
) : AuthorInfo {
    override val authorName: String = name ?: ""
}
