/*
 * A carousel page that shows the TV home. It inflates its layout into itself, hosts a vertical
 * RecyclerView backed by TvHomeAdapter, and reloads whenever the page is selected or pulled to
 * refresh. loadContent fetches the premium content guide and refreshes the feed sections the
 * config names, then combines both and hands them to the adapter. The loading flag and the spinner
 * are reset through finishRefresh. Clicks from the rows come back through the listener built in
 * init.
 */
package app.home.rows

import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.feed.FeedItem2
import observers.SimpleObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.core.R
import flipboard.gui.CarouselPage
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

internal class TvHomeView constructor(
    val activity: FlipboardActivity,
    shouldShowHomeLogo: Boolean
) : ConstraintLayout(activity), CarouselPage {
    /**
     * Callbacks the row holders call; implemented once in init.
     */
    internal interface Listener {
        fun onItemClick(item: FeedItem2<FeedItem>, sectionId: String, itemView: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
    }

    private val listener: Listener
    /**
     * The layout is attached to this view, so the inflate call returns this layout itself and
     * getView hands back the page.
     */
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.flipboard_tv_home, this, true)
    /**
     * True from the start of loadContent until finishRefresh, so repeated refreshes or selections
     * can't start overlapping loads.
     */
    private var loading: Boolean = false
    private val swipeRefresh: SwipeRefreshLayout
    private val adapter: TvHomeAdapter

    init {
        layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        val logo = rootView.findViewById<View>(R.id.flipboard_tv_home_logo)
        val divider = rootView.findViewById<View>(R.id.flipboard_tv_home_divider)
        logo.isVisible = shouldShowHomeLogo
        divider.isVisible = shouldShowHomeLogo
        listener = object : Listener {
            override fun onItemClick(item: FeedItem2<FeedItem>, sectionId: String, itemView: View) {
                val current = FlipboardManager.instance.user
                // The section is looked up on the current user by the id the carousel row carries.
                val section = current.getSectionById(sectionId)
                SectionItemLauncher.openItem(
                    item,
                    section,
                    activity = activity,
                    wasPreselected = false,
                    viewToAnimateFrom = itemView,
                    navFrom = "flipboard_tv_home"
                )
            }

            override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
                // A link whose remote id equals the configured local TV remote id opens its own
                // activity instead of a normal section.
                if (sectionLink.remoteId == ConfigSettingStore.getConfig().flipboardTvLocalRemoteId) {
                    FlipboardLocalTvActivity.launcher.launch(activity)
                } else {
                    val launcher: SectionLauncher = SectionLauncher.factory.fromSectionLink(sectionLink)
                    launcher.open(activity, "flipboard_tv_home")
                }
            }
        }
        // Created after the listener, which it passes to every row holder.
        adapter = TvHomeAdapter(activity, listener)

        swipeRefresh = rootView.findViewById(R.id.flipboard_tv_home_swipe_refresh)
        swipeRefresh.setColorSchemeResources(R.color.brand_red)
        swipeRefresh.setOnRefreshListener { onRefresh() }

        rootView.findViewById<RecyclerView>(R.id.flipboard_tv_home_recyclerview).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // Qualified because inside apply a bare adapter would name the RecyclerView's own
            // property.
            adapter = this@TvHomeView.adapter
        }
    }

    override fun getView(): View {
        return rootView
    }

    private fun loadContent() {
        if (loading) {
            return
        }
        loading = true
        swipeRefresh.isRefreshing = true
        // Read once per load, so the same groups drive both the adapter rows and the list of
        // sections refreshed below.
        val contents = ConfigSettingStore.getConfig().flipboardTvHomeContentsNoSub

        val configContentGuideObservable =
            FlipboardManager.instance.accountService.client.getContentGuide().subscribeOnIoThread()
        // Emits the feed sections once the refresh below has updated them
        val feedSectionsObservable = io.reactivex.rxjava3.subjects.BehaviorSubject.create<List<Section>>().toSerialized()
        // Pairs the guide with the refreshed sections. configSections is the guide's premium
        // group's sections, and it is null when that group or its sections are absent, in which
        // case the adapter skips subhead groups.
        io.reactivex.rxjava3.core.Observable.zip(
            configContentGuideObservable,
            feedSectionsObservable,
            { guide: ConfigContentGuide, sections: List<Section> ->
                guide to sections
            }).observeOnMainThread().doOnNext { (contentGuide, sections) ->
                adapter.setContents(
                    contents = contents,
                    feedSections = sections,
                    configSections = contentGuide.sections?.find { s -> s.isGroup("premium") }?.sections
                )
            }
            .doFinally { finishRefresh() }
            .subscribe(SimpleObserver())
        // Only groups with a remoteId that the current user already has a section for are
        // refreshed.
        val feedSectionsToRefresh = contents.mapNotNull { section ->
            section.remoteId?.let { remoteId ->
                FlipboardManager.instance.user.getSectionById(remoteId)
            }
        }
        // Receives the subject created above, which already exists when this call starts, so the
        // refreshed sections reach the combine step.
        FeedUpdater.refreshSections(feedSectionsToRefresh, true, false, 30, updateFeedObserver = feedSectionsObservable)
    }

    private fun finishRefresh() {
        loading = false
        swipeRefresh.isRefreshing = false
    }

    private fun onRefresh() {
        loadContent()
    }

    /**
     * Every selection of the page reloads the content, unless a load is already running.
     */
    override fun onSelect(navFrom: String, previousNavFrom: String) {
        loadContent()
    }

    override fun onClose() {
    }
}
