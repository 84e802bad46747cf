/*
 * Header card for community sections, showing a background image, title, author subtitle and a
 * metric bar. The metric bar's colours and click handling are set once in init. bind fills the
 * static fields from the Section, then subscribes to the section's sidebar groups. Those groups
 * are filtered down to magazine groups that carry a "sidebar" render hint and have items, and the
 * metrics of the first group with any metrics are added to the bar. The holder also takes part in
 * ActivePageRecyclerViewWrapper's active-page tracking through the ActivePage interface.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.ActionTracker
import app.ads2.SectionActionHandler
import community.CommunityJoinButton
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import rx.ObserverAdapter

class CommunityHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    FeedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_community, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {

    private val backgroundImage = itemView.findViewById<FLMediaView>(R.id.feed_header_community_background_image)
    private val titleView = itemView.findViewById<TextView>(R.id.feed_header_community_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.feed_header_community_subtitle)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_community_metric_bar)
    private val joinContainer = itemView.findViewById<ViewGroup>(R.id.feed_header_community_join_container)

    init {
        with(metricBar) {
            // Selected and unselected colours are both white, so selecting a metric does not
            // change its text colour.
            selectedTextColor = AndroidUtils.getColorById(itemView.context, R.color.white)
            unselectedTextColor = AndroidUtils.getColorById(itemView.context, R.color.white)
            onMetricClickListener = { metricType ->
                if (!FlipboardManager.instance.currentUser.isNotLoggedIn && metricType == "contributors") {
                    actionHandler.openLayout()
                }
            }
        }
    }

    override fun bind(packageItem: ListItem, section: Section) {
        val imageUrl = section.imageUrl
        // With no image URL the view is reset, so a reused holder does not keep the previous
        // section's background.
        imageUrl?.let {
            ImageLoader.newBuilder(itemView.context).loadUrl(it).into(backgroundImage)
        } ?: backgroundImage.reset()

        titleView.text = section.title

        AndroidUtils.setTextOrHide(subtitleView, section.meta.authorDescription)
        joinContainer.removeAllViews()
        joinContainer.addView(CommunityJoinButton(ActionTracker.activityOf(itemView), section, "layout").button)
        metricBar.removeAllMetrics()

        // The filtered list is handed to doOnNext, and subscribe uses a NoOpObserver. A group must
        // pass all three checks in the filter, and a null items list excludes the group even when
        // it has metrics.
        section.sidebarGroupsObservable
            .observeOnComputation()
            .map { sidebarGroups: List<SidebarGroup> ->
                sidebarGroups.filter {
                    // make sure it is a magazine group
                    it.isMagazineUsageType() &&
                            //make sure it is for sidebar
                            it.renderHints.any { hint -> hint.type == "sidebar" } &&
                            //make sure it has contents
                            it.items != null
                }
            }
            .observeOnMainThread()
            .doOnNext { sidebarGroups: List<SidebarGroup> ->
                sidebarGroups.firstOrNull { !it.metrics.isNullOrEmpty() }?.let { sidebarGroup ->
                    sidebarGroup.metrics?.let { metrics ->
                        metricBar.addMetrics(metrics) {
                            // The lambda passed to addMetrics always returns false.
                            false
                        }
                    }
                }
            }
            .subscribe(ObserverAdapter<List<SidebarGroup>>())
    }

    override fun isActivePage(): Boolean {
        // Calls the ActivePage interface's default implementation explicitly through the
        // super<ActivePage> qualifier.
        return super<ActivePageRecyclerViewWrapper.ActivePage>.isActivePage()
    }
}
