/*
 * A URL item of type "image" with one required image, an optional title and ad metrics; its author
 * name and section link are read through from the wrapped Author2 on each access.
 */
package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.AdMetricValues

/** A single image (photo) item. */
class ImageItem<T>(
    core: PostCore<T>,
    sourceUrl: String,
    webUrl: String,
    val image: ValidImage,
    val title: String?,
    private val author: Author2,
    val adMetrics: AdMetricValues?,
) : UrlItem<T>("image", core, sourceUrl, webUrl), AuthorInfo {
    override val authorName: String
        get() = author.authorName
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
}
