/*
 * Inflates a header for a community section that shows its title, author description and
 * background image, and fills a metric bar from the section's sidebar groups. The init block
 * inflates the layout and styles the views; bindSection then fills them from a Section. Sidebar
 * groups are filtered on the computation scheduler, then the first group with metrics is added to
 * the bar on the main thread. Each bindSection call starts a new subscription and replaces the
 * metric click listener.
 */
package community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.ads2.ActionTracker
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import ads.ContributorsNavigator
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.ViewBindings
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.functions.Function
class CommunityGroupHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by ViewBindings.bindView(this, R.id.community_group_header_title)
    private val subtitleTextView: TextView by ViewBindings.bindView(this, R.id.community_group_header_subtitle)
    private val backgroundImageView: FLMediaView by ViewBindings.bindView(this, R.id.community_group_header_image)
    private val metricBar: MetricBar by ViewBindings.bindView(this, R.id.community_group_header_metric_bar)

    init {
        val layoutInflater = LayoutInflater.from(context)
        // The bound views live in this inflated layout, so inflation has to come before the
        // title's layout params are read below.
        layoutInflater.inflate(R.layout.community_group_header, this)
        val margins = titleTextView.layoutParams as ViewGroup.MarginLayoutParams
        val iPad = FlipboardManager.instance.isTablet
        // Tablets get the item_space_overflow top margin above the title, and phones get none.
        margins.topMargin = if (iPad) resources.getDimensionPixelOffset(R.dimen.item_space_overflow) else 0
        // Selected and unselected colors are both white, so selecting a metric does not change its
        // text color.
        metricBar.selectedTextColor = AndroidUtils.getColorById(context, R.color.white)
        metricBar.unselectedTextColor = AndroidUtils.getColorById(context, R.color.white)
    }

    fun bindSection(section: Section) {
        AndroidUtils.setTextOrHide(titleTextView, section.title)
        AndroidUtils.setTextOrHide(subtitleTextView, section.meta.authorDescription)
        section.imageUrl?.let {
            ImageLoader.from(context).load(it).into(backgroundImageView)
        }
        section.sidebarGroupsObservable
                .observeOnComputation()
                .map(SidebarGroupFilter)
                .observeOnMainThread()
                .doOnNext { sidebarGroups ->
                    val magazinesGroup = sidebarGroups.firstOrNull {
                        it.metrics?.isNotEmpty() ?: false
                    } ?: return@doOnNext
                    metricBar.addMetrics(magazinesGroup.metrics, DisabledMetricClick)
                }
                .subscribe()
        metricBar.onMetricClickListener = { metricType ->
            if (!FlipboardManager.instance.currentUser.isAnonymous() && metricType == "contributors") {
                ContributorsNavigator.showContributors(ActionTracker.activityOf(this), section, "layout")
            }
        }
    }

    // Keeps the magazine groups that are rendered in the sidebar and have items
    private object SidebarGroupFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
        override fun apply(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
            return sidebarGroups.filter {
                val sidebarGroup = it

                // All three checks must pass: usage type "magazines", at least one render hint of
                // type "sidebar", and a non-null items list. An empty items list still passes.
                sidebarGroup.usageType == "magazines" &&
                        it.renderHints.any {
                            it.type == "sidebar"
                        } &&
                        sidebarGroup.items != null
            }
        }
    }

    /**
     * Ignores the metric type and returns false for every metric.
     */
    private object DisabledMetricClick: Function1<String?, Boolean> {
        override fun invoke(metricType: String?): Boolean {
            return false
        }
    }
}
