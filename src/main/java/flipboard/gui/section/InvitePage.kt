/*
 * Section page that shows an invite instead of feed items. The base view gets a placeholder
 * loading group built around a synthetic item. A SelreDexView bound to the invite then becomes its
 * only item view, and the page is marked as a magazine cover.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.selredex.SelreDexView
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section

@SuppressLint("ViewConstructor")
class InvitePage(
    context: Context,
    val invite: Invite,
    section: Section,
    parentSection: Section?,
    navFrom: String
) : BaseSectionView(
    context,
    Group(null, SectionPageTemplates.defaultTemplate, FeedItem("synthetic-client-unknown-item-type"), Group.PageType.LOADING),
    section,
    parentSection,
    null,
    navFrom
) {
    init {
        val selreDex = SelreDexView(context)
        // Bound here, before wrapping, because SelreDexItem.bind does nothing.
        selreDex.bindInvite(section, invite)
        addItemViewHolder(SelreDexItem(selreDex))
        setMagazineCoverPage(true)
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {
        // Intentionally empty: this page draws no overlay.
    }
}
