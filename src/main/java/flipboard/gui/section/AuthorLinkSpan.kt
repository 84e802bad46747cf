/*
 * Makes a text span whose tap opens the item's author section, if the item has one, through the
 * attribution view's context, tagged "layout".
 */
package flipboard.gui.section

import android.text.TextPaint
import android.view.View
import app.ads2.SpanUtils.LinkSpan
import flipboard.model.FeedItem

class AuthorLinkSpan(
    color: Int,
    private val item: FeedItem,
    private val ctx: ItemActionBarAttribution
) : LinkSpan(color) {

    override fun onClick(view: View) {
        // A missing author link makes the tap do nothing.
        item.getAuthorSectionLink()?.let {
            SectionLauncher.createSectionLauncherFromFeedLink(
                it

            ).startActivity(
                ctx.getContext(), "layout"
            );
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.setColor(color);
    }
}
