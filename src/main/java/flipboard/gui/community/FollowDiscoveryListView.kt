/*
 * Shows a header above ten topic cards that suggest sections to follow. bindSection fills the
 * cards with the franchise's section items, dropping those whose author is already followed, and
 * puts every candidate into a reserve map. onMeasure hides cards that do not fit the height and
 * removes the displayed topics from the reserve. Following a card fades it out, swaps in the
 * oldest reserve topic and fades it back in.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import community.FollowDiscoveryItemView
import community.FollowDiscoveryUsage
import app.feed.GroupItem
import app.feed.SectionItem
import app.util.nullIfEmpty
import flipboard.core.R
import flipboard.gui.MarginLayout
import flipboard.gui.findViewView
import flipboard.gui.lazyDimensionPixelSizeFromView
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardApp
import flipboard.service.Section
import flipboard.util.FlipLog

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
    private var currentSection: Section? = null
    var sectionViewUsageTracker: SectionTracker? = null
    /**
     * Optional height cap that onMeasure uses in place of the parent's height.
     */
    var maxHeight: Int? = null

    // Keeps information about the items which we could not show in the initial list
    // We'll show them once the user follows sections
    private val reserveTopics = LinkedHashMap<String, SectionItem<FeedItem>>()

    private val headerContainer: View by findViewView(R.id.follow_discovery_list_header)
    private val itemViews = ArrayList<FollowDiscoveryItemView>()
    private val childViewMargin by lazyDimensionPixelSizeFromView(R.dimen.spacing_48)
    private val space by lazyDimensionPixelSizeFromView(R.dimen.spacing_16)

    /**
     * Runs when the fade-out ends: it rebinds the followed card to its replacement topic, then
     * fades the card back in after a delay. The logged reserve already excludes the replacement.
     */
    class ReplacementAnimatorListener(
        private val followItemView: FollowDiscoveryItemView,
        private val replacement: SectionItem<FeedItem>,
        private val listView: FollowDiscoveryListView
    ) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            val log = FollowDiscoveryUsage.log
            if (log.isEnabled) {
                val tag = if (log === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + log.name
                Log.d(
                    tag,
                    "Replacing topic: [${followItemView.item?.title}] -> [${replacement.title}]\nRemaining reserve topics (${listView.reserveTopics.size}): ${listView.reserveTopics.map { (_, it) -> "[${it.title}]" }}"
                )
            }

            followItemView.bind(replacement, listView.currentSection)

            followItemView.animate()
                    .alpha(1F)
                    .setDuration(300)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .setStartDelay(500)
                    .start()
        }
    }

    /**
     * Takes the oldest reserve entry in LinkedHashMap insertion order. With an empty reserve, the
     * followed card stays as it is and no animation runs.
     */
    private fun removeAndFadeOut(view: FollowDiscoveryItemView) {
        val key = reserveTopics.keys.firstOrNull() ?: return
        val replacement = reserveTopics.remove(key) ?: return

        view.animate()
                .alpha(0F)
                .setStartDelay(500)
                .setDuration(300)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(ReplacementAnimatorListener(view, replacement, this))
                .start()
    }

    fun bindSection(
        section: Section,
        franchiseItem: GroupItem<FeedItem>
    ) {
        currentSection = section
        val originalTopics = mutableListOf<SectionItem<FeedItem>>()
        franchiseItem.items.filterIsInstanceTo(originalTopics)

        val filteredTopics = originalTopics.filter {
            val topicSection = FlipboardApp.instance.currentUser.findSection(it.sectionLink.remoteId)
            // Drops topics whose section the user holds with isFollowedAuthor set. When
            // nullIfEmpty yields null, the unfiltered list is used instead.
            !(topicSection != null && topicSection.isFollowedAuthor)
        }.nullIfEmpty() ?: originalTopics

        if (filteredTopics.isNotEmpty()) {
            val log = FollowDiscoveryUsage.log
            if (log.isEnabled) {
                val tag = if (log === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + log.name
                Log.d(
                    tag,
                    "${filteredTopics.size} topics to show: ${filteredTopics.map { "[${it.title}]" }}\nOriginal list (${originalTopics.size}): ${originalTopics.map { "[${it.title}]" }}"
                )
            }

            // Every candidate enters the reserve, keyed by sectionKey, so duplicate keys collapse;
            // onMeasure later removes the candidates that end up visible.
            filteredTopics.forEach { reserveTopics.put(it.sectionKey, it) }

            // zip stops at the shorter list, so at most ten topics are bound; cards past the topic
            // count are not touched here.
            itemViews.zip(filteredTopics)
                    .forEach { (view, topic) ->
                        view.visibility = View.VISIBLE
                        view.bind(topic, section)
                        view.onFollow = { removeAndFadeOut(it) }
                    }
        } else {
            val log = FollowDiscoveryUsage.log
            if (log.isEnabled) {
                val tag = if (log === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + log.name
                Log.d(
                    tag,
                    "No topics to show\nOriginal list (${originalTopics.size}): ${originalTopics.map { "[${it.title}]" }}"
                )
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The ten cards are created once and stay GONE until bindSection shows them. Only the
        // first card gets the larger top margin.
        for (i in 1..10) {
            FollowDiscoveryItemView(context).also {
                itemViews += it
                addView(it)

                val top = if (i == 1) childViewMargin else space
                it.layoutParams = (it.layoutParams as MarginLayoutParams).apply {
                    setMargins(leftMargin, top, rightMargin, bottomMargin)
                }
                it.visibility = View.GONE
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingTop = paddingTop
        val paddingLeft = paddingLeft
        val width = (r - l) - paddingRight
        // The header sits at the top padding, and layoutTop's return value advances yOffset for
        // the card stack.
        var yOffset = paddingTop + headerContainer.run {
            MarginLayout.layoutTop(this, paddingTop, paddingLeft, width, Gravity.CENTER)
        }

        itemViews.forEach {
            yOffset += MarginLayout.layoutTop(it, yOffset, paddingLeft, width, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val maxHeight = maxHeight
        val width = View.MeasureSpec.getSize(widthSpec)

        // With maxHeight set, the AT_MOST spec is built only to read the size back, so the cap
        // replaces the parent's height rather than being combined with it.
        val height = if (maxHeight != null)
            View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
        else View.MeasureSpec.getSize(heightSpec)

        val availableHeight = height - paddingTop - paddingBottom
        // measure header
        measureChildView(headerContainer, widthSpec, heightSpec)
        var remainingHeight = availableHeight - MarginLayout.getMeasuredHeightWithMargins(headerContainer)

        // Each card is admitted only if it still fits. A card that does not fit is hidden, yet a
        // later, smaller card can still be admitted.
        itemViews.forEach {
            measureChildWithMargins(it, widthSpec, 0, heightSpec, 0)
            val itemHeight = MarginLayout.getMeasuredHeightWithMargins(it)
            if (it.visibility == View.VISIBLE && remainingHeight >= itemHeight) {
                remainingHeight -= itemHeight
                // If we successfully show reduce the reserve list count
                val item = it.item
                // Removing the topic here keeps displayed topics from being offered again as
                // replacements.
                if (item != null && reserveTopics.remove(item.sectionKey) != null) {
                    val log = FollowDiscoveryUsage.log
                    if (log.isEnabled) {
                        val tag = if (log === FlipLog.DEFAULT) FlipLog.tag else FlipLog.tag + ": " + log.name
                        Log.d(tag, "Showing [${item.title}] in initial list")
                    }
                }
            } else it.visibility = View.GONE
        }

        // Always reports the full width and the capped or given height, not the height the cards
        // use.
        setMeasuredDimension(width, height)
    }
}
