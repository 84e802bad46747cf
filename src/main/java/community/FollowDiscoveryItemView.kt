/*
 * A single row of the follow discovery list, with a title and a follower subtitle stacked on the
 * left and a follow button on the right. onMeasure measures the button first and reserves its
 * outer width, so the texts are measured in the space left of it. The row height is the taller of
 * the text stack and the button, plus padding. bind looks up the current user's section by the
 * item's remoteId and wires the button and row click only when one is found. A follow click calls
 * onFollow with this view, whose item field tells the owner which entry it was.
 */
package community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import app.ads2.formatHashTitle
import app.util.StringFormatter
import app.util2.AndroidUtils
import app.feed.SectionItem
import flipboard.core.R
import flipboard.gui.FollowButton
import flipboard.gui.LayoutHelperView
import flipboard.gui.bindView
import flipboard.gui.section.SectionTextHelper as AdMetricsTracker
import flipboard.gui.section.LinkRouter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.max

class FollowDiscoveryItemView(context: Context) : LayoutHelperView(context) {
    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)
    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)
    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)
    /**
     * Set by bind so an onFollow handler can read which entry the clicked row shows.
     */
    var item: SectionItem<FeedItem>? = null
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Running top edge for the text stack, starting inside the top padding.
        var cursor = paddingTop
        val contentLeft = paddingLeft
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom

        val helper = LayoutHelperView.Companion
        // The height returned for the title is added to the cursor, so the subtitle starts right
        // below it.
        cursor += helper.layoutAtTop(titleView, cursor, contentLeft, contentRight, Gravity.LEFT)
        helper.layoutAtTop(subtitleView, cursor, contentLeft, contentRight, Gravity.LEFT)
        // The button is positioned against the padded bounds on its own, independent of the text
        // cursor.
        helper.layoutRightEdge(followButton, contentRight, paddingTop, contentBottom, Gravity.TOP)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measured first because its outer width is passed as used width when measuring both
        // texts.
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)
        val helper = LayoutHelperView.Companion
        val followSpace = helper.outerWidth(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, followSpace, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, followSpace, heightMeasureSpec, 0)
        var height = paddingTop + paddingBottom
        // Example: title 40 plus subtitle 30 gives 70, which beats a 48 button, so with 8 padding
        // top and bottom the height is 86.
        height += max(
            helper.outerHeight(titleView) + helper.outerHeight(subtitleView),
            helper.outerHeight(followButton)
        )
        // Width takes the spec size whatever its mode, so the row fills the offered width.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    fun bind(sectionLinkItem: SectionItem<FeedItem>, section: Section?) {
        item = sectionLinkItem
        // Null when the current user holds no section with this remoteId. In that case the follow
        // button and row click are not set up below.
        val followSection = FlipboardManager.instance.currentUser.findSectionByRemoteId(sectionLinkItem.sectionLink.remoteId)
        titleView.text = sectionLinkItem.title.formatHashTitle()
        // No subtitle without followers; a single follower gets the singular header, more get a compact count.
        val followers = sectionLinkItem.followers
        val followerText = when {
            // Null and 0 both yield no subtitle text, 1 uses the singular header, and larger
            // counts go through the compact number formatter into the format string.
            followers == null || followers == 0 -> null
            followers == 1 -> context.getString(R.string.follower_list_header_singular)
            else -> StringFormatter.formatText(
                context.getString(
                    R.string.share_this_passion_format,
                    AdMetricsTracker.formatCompactNumber(followers.toLong())
                )
            )
        }
        AndroidUtils.setTextOrHide(subtitleView, followerText)
        if (followSection != null) {
            followButton.from = "follow_discovery"
            followButton.setSection(followSection)
            // The feed id is set only when a section with a non-null remoteId is passed.
            section?.remoteId?.let { followButton.setFeedId(it) }
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }
            setOnClickListener {
                LinkRouter.fromSection(followSection).startActivity(context, "follow_discovery")
            }
        }
    }
}
