/*
 * Makes a text span that opens the given section link, through the attribution view's context,
 * when tapped, tagged "layout".
 */
package flipboard.gui.section

import android.text.TextPaint
import android.view.View
import app.ads2.SpanUtils.LinkSpan
import flipboard.model.FeedSectionLink

class SectionLinkSpan(
    color: Int,
    private val link: FeedSectionLink,
    private val ctx: ItemActionBarAttribution
) : LinkSpan(color) {

    override fun onClick(view: View) {
        SectionLauncher.createSectionLauncherFromFeedLink(
            link
        ).startActivity(
            ctx.getContext(), "layout"
        );
    }

    /**
     * The superclass is not called, so this span only sets the paint colour.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.setColor(color);
    }
}
