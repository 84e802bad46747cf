/*
 * Binds the magazine header row: cover image, title, subtitle, author line and up to four metrics
 * for the cover item. bind stores coverItem and fills every view. While attached, the holder also
 * listens for contributor changes on the matching section and rewrites the author line. Metrics
 * come from cached commentary or from an async fetch whose result is dropped if the holder was
 * rebound meanwhile.
 */
package feed.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ads2.SectionActionHandler
import app.ads2.authorNamesLabel
import app.feed.SelreDexItem
import rx.DisposableObserver
import rx.bindTo
import app.util.observeOnMainThread
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlin.math.min

class MagazineHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)), ActivePageRecyclerViewWrapper.ActivePage {

    private val imageContainer = itemView.findViewById<View>(R.id.feed_header_magazine_image_container)
    private val image = itemView.findViewById<FLMediaView>(R.id.feed_header_magazine_image)
    private val title = itemView.findViewById<TextView>(R.id.feed_header_magazine_title)
    private val author = itemView.findViewById<TextView>(R.id.feed_header_magazine_author)

    private val subtitle = itemView.findViewById<TextView>(R.id.feed_header_magazine_subtitle)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.feed_header_magazine_metric_bar)


    /**
     * Set by bind and read by the attach listener and the fetch callback to tell which item is
     * currently shown.
     */
    private lateinit var coverItem: SelreDexItem<FeedItem>

    init {
        metricBar.unselectedTextColor = AndroidUtils.resolveThemeColor(itemView.context, R.attr.textQuaternaryOld)

        author.setOnClickListener {
            actionHandler.openMagazineCover()
        }

        // A fresh event subscription is made on every attach and tied to itemView through bindTo.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Passes only contributor-change events whose section remoteId matches the current
                // cover's sectionId, and skips an event equal to the previous one.
                Section.eventBus().events().filter { event ->
                    event is Section.SectionEvent.ContributorsChanged && event.section.remoteId == coverItem.sectionId
                }.distinctUntilChanged().map { event ->
                    SectionTextHelper.getContributors(event.section, coverItem.value)
                }.observeOnMainThread()
                    .doOnNext {
                        AndroidUtils.setTextOrHide(author, it.authorNamesLabel(itemView.context))
                    }
                    .bindTo(itemView)
                    .subscribe(DisposableObserver())
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun bind(packageItem: ListItem, section: Section) {
        packageItem as MagazineCoverItem

        coverItem = packageItem.coverItem

        val context = itemView.context
        // The image shows only when it isn't suppressed and exists; otherwise the container is
        // GONE so it takes no space.
        if (!packageItem.shouldSuppressMagazineSelreDexImage && packageItem.image != null) {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.with(context).load(packageItem.image).into(image).bindTo(itemView)
                .observeOnMainThread().doOnError {
                // On a load error, a gray placeholder is shown instead of an empty view.
                image.setImageResource(R.drawable.light_gray_box)
            }.subscribe(DisposableObserver())
        } else {
            imageContainer.visibility = View.GONE
        }

        title.text = packageItem.title
        AndroidUtils.setTextOrHide(subtitle, packageItem.description)

        val contributors = SectionTextHelper.getContributors(section, coverItem.value)
        AndroidUtils.setTextOrHide(author, contributors.authorNamesLabel(itemView.context))

        // Cleared before the new metrics are known, so a pending fetch never leaves the previous
        // item's metrics on screen.
        metricBar.removeAllMetrics()
        (coverItem.value.commentary.profileMetrics?.takeIf { !coverItem.value.shouldFetchActivity(System.currentTimeMillis()) } ?: coverItem.value.socialActivityId?.let {
            val requestedItem = coverItem
            FlipboardManager.instance.fetchCommentary(listOf(it)) {
                it.profileMetrics?.let {
                    FlipboardManager.instance.runOnUiThread {
                        // Compares identity, because a recycled holder may have been bound to
                        // another cover before the fetch returned; only the item that was
                        // requested gets its metrics.
                        if (coverItem === requestedItem) bindMetrics(it)
                    }
                }
            }
            return
        })?.let {
            bindMetrics(it)
        }
    }

    private fun bindMetrics(metrics: List<Metric>) {
        // Shows at most four metrics: six give subList(0, 4), two give subList(0, 2).
        metricBar.addMetrics(metrics.subList(0, min(4, metrics.size))) { false }
    }
}
