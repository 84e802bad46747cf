/*
 * Lays out one numbered post: the number, the title, an optional excerpt and the attribution. The
 * number can be set at any time, before or after inflation, and is written into its view once that
 * view exists. bind fills in the rest.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionTablet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post in a numbered section ("top 10" lists): its position in large type beside its title,
 * excerpt and attribution. The layout item_post_enumerated holds the child views.
 */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItemView {

    private lateinit var numberView: TextView
    private lateinit var titleView: TextView
    private lateinit var excerptView: TextView
    private lateinit var attribution: AttributionTablet
    /**
     * Set only by bind with a non-null item, so calling getItem before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /** The item's position in the section, shown as "N." */
    var number: Int = 0
        set(value) {
            field = value
            // The number may be set before onFinishInflate has found numberView, and writing to it
            // then would throw. The value is kept in field and shown later.
            if (this::numberView.isInitialized) numberView.text = "$value."
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        numberView = findViewById(R.id.item_post_enumerated_number)
        titleView = findViewById(R.id.title)
        excerptView = findViewById(R.id.item_post_enumerated_excerpt)
        attribution = findViewById(R.id.attribution)
        // Shows a number set before inflation finished. For example, number = 3 set early appears
        // here as "3.", and 0 appears as "0." if it was never set.
        numberView.text = "$number."
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun isFullWidth(): Boolean = false

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the views showing the previous post.
        item ?: return
        feedItem = item
        titleView.text = item.strippedTitle
        val excerpt = item.strippedExcerptText
        excerptView.text = excerpt
        // A null or blank excerpt is GONE, so it takes no space and the attribution moves up under
        // the title.
        excerptView.visibility = if (excerpt.isNullOrBlank()) View.GONE else View.VISIBLE
        if (section != null) {
            attribution.bind(section, item)
        }
    }
}
