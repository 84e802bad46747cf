/*
 * Binds a topic feed header: it shows or hides a subsections bar, sets a title from the parent
 * section when one exists, and keeps a follower count text updated from a metrics stream. The
 * restored bar state and the action handler arrive at construction and are reused on every bind.
 * Each bind starts a new metrics subscription tied to the item view.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.formatHashPrefix
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionTextHelper
import flipboard.service.Section
import flipboard.space.TopicSpacePage
import flipboard.space.TopicSpaceSubsectionsBar
import rxutil.EmptyObserver
import rxutil.disposeIn

class TopicHeaderHolder(parent: ViewGroup, private val subsectionsBarState: TopicSpacePage.ParcelableState?, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_topic, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {

    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_topic_title)
    private val followersCountView = itemView.findViewById<TextView>(R.id.feed_header_topic_followers_count)
    private val subsectionsBar = itemView.findViewById<TopicSpaceSubsectionsBar>(R.id.feed_header_topic_subsections_bar)

    override fun bind(packageItem: ListItem, section: Section) {
        // The cast throws ClassCastException if any other list item is bound here, so the adapter
        // must pair this holder only with FeedHeaderTopicItem.
        val headerItem = packageItem as FeedHeaderTopicItem

        if (!headerItem.subsections.isNullOrEmpty()) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(headerItem.subsections, section.remoteId, subsectionsBarState, actionHandler::selectSubsection)
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }

        // The title and follower count follow the parent section when the item has one, and
        // otherwise the feed's own section.
        val headlineSection = headerItem.parentSection ?: section
        titleView.text = headlineSection.title?.let { title -> title.formatHashPrefix() }

        // An absent metric maps to an empty string rather than to follower text.
        headlineSection.observeMetrics("follower").map {
            it.orNull()?.let { SectionTextHelper.getFollowerText(itemView.context, it) } ?: ""
        }.observeOnMainThread().doOnNext {
            AndroidUtils.setTextOrHide(followersCountView, it)
        }.disposeIn(itemView).subscribeWith(EmptyObserver<String>())
    }
}
