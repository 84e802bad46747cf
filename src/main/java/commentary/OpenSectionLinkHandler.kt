/*
 * Passes a tapped section link straight to the presenter's section link handler and does nothing
 * else itself.
 */
package commentary

import com.flipboard.data.models.ValidSectionLink

internal class OpenSectionLinkHandler(
    private val presenter: CommentaryPresenter,
) : Function1<ValidSectionLink, Unit> {
    override fun invoke(link: ValidSectionLink) {
        presenter.onSectionLinkClicked(link)
    }
}
