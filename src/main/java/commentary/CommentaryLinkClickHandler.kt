/*
 * Forwards each clicked section link to the presenter's onSectionLinkClicked and does nothing
 * else.
 */
package commentary

import com.flipboard.data.models.ValidSectionLink

internal class CommentaryLinkClickHandler constructor(private val presenter: CommentaryPresenter) : (ValidSectionLink) -> Unit {
    override fun invoke(link: ValidSectionLink) {
        presenter.onSectionLinkClicked(link)
    }
}
