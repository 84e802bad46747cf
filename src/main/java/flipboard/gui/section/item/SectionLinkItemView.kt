/*
 * Renders a feed item that links to another section. It shows an image, a title, a byline, a
 * description, a follow button for the linked section, an action bar and a pinned tag. Child views
 * resolve through ViewBindings delegates. bind must run before the view is attached, since
 * onAttachedToWindow reads the section and item it sets. Once attached, the pinned tag follows the
 * section's binding stream.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.flipboard.ui.core.tag.PinnedItemTag

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.ImageLoader

import app.util.StringFormatter

class SectionLinkItemView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), FeedItemView {
    private val image: FLMediaView by ViewBindings.bindView(this, R.id.section_link_image)
    private val name: FLTextView by ViewBindings.bindView(this, R.id.section_link_name)
    private val author: FLTextView by ViewBindings.bindView(this, R.id.section_link_author)
    private val description: FLTextView by ViewBindings.bindView(this, R.id.section_link_description)
    private val followButton: FollowButton by ViewBindings.bindView(this, R.id.follow_button)
    private val itemActionBar: ItemActionBar by ViewBindings.bindView(this, R.id.item_action_bar)
    private val contentContainer: ViewGroup by ViewBindings.bindView(this, R.id.section_link_content)
    private val pinnedTagView: PinnedItemTag by ViewBindings.bindView(this, R.id.section_link_pinned_tag)
    /**
     * lateinit: reading before bind throws.
     */
    private lateinit var section: Section
    private lateinit var item: FeedItem

    override fun getItem(): FeedItem = item

    /**
     * Top padding is the action bar height only when full bleed is on a non-tablet, and 0
     * otherwise. For example, full bleed on a tablet gives 0. setTopOffset overwrites the same
     * padding.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        val topPadding =
            if (fullBleed && FlipboardApp.instance.isNotTablet) context.resources.getDimensionPixelSize(R.dimen.action_bar_height)
            else 0
        contentContainer.setPadding(0, topPadding, 0, 0)
    }

    override fun getView(): View = this

    /**
     * Any offset becomes the container's top padding, replacing setIsFullBleed's value. Returns
     * true, unlike the discovery module views.
     */
    override fun setTopOffset(offset: Int): Boolean {
        contentContainer.setPadding(0, offset, 0, 0)
        return true
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        ImageLoader.with(context).load(item.section?.tileImage).into(image)
        name.text = item.title
        // The byline is formatted from a string resource with the author name. It is hidden when
        // there is no author.
        if (item.authorDisplayName != null) {
            author.text = StringFormatter.format(resources.getString(R.string.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }
        val detailSectionLink = item.detailSectionLink
        val description = item.section?.description
        // The description comes from the item's section, not the item. It is hidden when that is
        // null.
        if (description != null) {
            this.description.text = description
            this.description.visibility = View.VISIBLE
        } else {
            this.description.visibility = View.GONE
        }
        followButton.setFollowingAlignment(true)
        followButton.setInverted(true)
        // The follow button targets the user's section for the item's detail link, not the section
        // showing the item.
        val linkSection = FlipboardApp.instance.getUser().sectionForLink(detailSectionLink)
        val flintAd = item.flintAd
        // Ad metrics are attached only when the item carries a flint ad. followButton.ad is still
        // assigned on every bind, null included.
        if (flintAd != null) {
            linkSection.setAdMetrics(flintAd.metricValues)
        }
        followButton.setSection(linkSection)
        followButton.ad = flintAd
        // The feed id is the remote id of the section displaying this item.
        followButton.setFeedId(section.getRemoteid())
        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)
        // Initial pinned state comes from the item. onAttachedToWindow later drives it from the
        // section's binding stream.
        pinnedTagView.visibility = if (item.pinned) View.VISIBLE else View.GONE
    }

    override fun isFullWidth(): Boolean = true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscribes on each attach, showing the tag whenever the stream emits true for this
        // item's id.
        section.observeItemBinding(this, item.id).subscribe { binding ->
            pinnedTagView.visibility = if (binding) View.VISIBLE else View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // Read-only users never see the follow button. bind does not change this visibility.
        followButton.visibility = if (FlipboardApp.instance.getUser().isReadOnly()) View.GONE else View.VISIBLE
    }
}
