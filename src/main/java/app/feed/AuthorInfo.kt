package app.feed

import com.flipboard.data.models.ValidSectionLink

/** An item that shows who made it. */
interface AuthorInfo {
    val authorName: String
    val authorSectionLink: ValidSectionLink?
}
