/*
 * Shows a local TV feed: it waits for the location list from TvLocationStore, fills a location
 * spinner, and then hosts a SectionPageView and a follow button for the chosen location's section.
 * The section view is only created inside that subscription, so the lifecycle callbacks use
 * resumePending and stopped to replay visibility and refresh once it exists. Picking another
 * location saves it and starts a new instance of this activity, which finishes the older instances
 * when it starts.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import com.flipboard.data.models.ValidSectionLink
import feed.cards.SectionPageView
import flipboard.gui.FollowButton
import flipboard.gui.NoOpItemSelectedListener
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.SimpleObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.ads2.TvLocationStore
import app.util2.AndroidUtils

class FlipboardLocalTvActivity : LocalTvActivityBase() {
    /**
     * Created on first access and scoped to this activity; onCreate sets its source name and it is
     * passed to the SectionPageView.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(BranchInviteHandler::class.java) }

    private val contentView: ViewGroup by bindView(flipboard.core.R.id.local_tv_main)
    private val loadingView: ProgressBar by bindView(flipboard.core.R.id.local_tv_loading)
    private val spinner: Spinner by bindView(flipboard.core.R.id.local_tv_location_spinner)
    private val locationSelectorContainer: View by bindView(flipboard.core.R.id.local_tv_location_selector_container)
    private val backButton: View by bindView(flipboard.core.R.id.local_tv_back_button)
    private val followButton: FollowButton by bindView(flipboard.core.R.id.local_tv_follow_button)


    private var sectionView: SectionPageView? = null
    /**
     * Set when onResume runs before the section view exists, so the view is made visible as soon
     * as the subscription creates it; onPause clears it.
     */
    private var resumePending = false
    /**
     * Set in onStop and checked in onStart, so the feed refreshes only when returning from a stop
     * and not on the first start.
     */
    private var stopped: Boolean = false
    private var currentSection: Section? = null

    private fun onBackClick(view: View){
        finish()
    }

    override fun getFeedItems(): List<FeedItem>? = sectionView?.getFeedItems()

    override fun getScreenName(): String {
        return "section"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBottomSheetEnabled(true)

        setContentView(flipboard.core.R.layout.local_tv)

        loadingView.indeterminateDrawable.let {
            AndroidUtils.tintDrawable(it, AndroidUtils.getColorById(this, flipboard.core.R.color.brand_red));
        }

        backButton.setOnClickListener { view ->
            onBackClick(view)
        }

        viewModel.setSourceName("flipboard_tv_home")

        // The list is fetched on the IO thread and handled on the main thread; an error only hides
        // the spinner, leaving the screen without a feed.
        TvLocationStore
                .also { tvStore ->
                    tvStore.linksObservable.subscribeOnIoThread().observeOnMainThread().doOnNext { sections: List<ValidSectionLink> ->
                        loadingView.visibility = View.GONE
                        // Saved location first, then the store's selected position, then the first
                        // entry: for example, -1 and 3 give 3, and -1 and -1 give 0.
                        val defaultIndex = when {
                            tvStore.findLocalLocationIndex() > -1 -> tvStore.findLocalLocationIndex()
                            tvStore.selectedPosition > -1 -> tvStore.selectedPosition
                            else -> 0
                        }

                        val adapter = ArrayAdapter(
                                this,
                                flipboard.core.R.layout.tv_location_spinner_item,
                                sections.map { validSectionLink -> validSectionLink.title })
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = adapter
                        spinner.setSelection(defaultIndex)
                        spinner.onItemSelectedListener = object : NoOpItemSelectedListener() {
                            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                // Setting the selection fires this listener for the default
                                // position too, so only a different choice saves and relaunches,
                                // which avoids an endless relaunch.
                                if (position != defaultIndex) {
                                    tvStore.saveLocalLocation(position)
                                    launch(this@FlipboardLocalTvActivity, true)
                                }
                            }
                        }
                        locationSelectorContainer.visibility = View.VISIBLE
                        // An empty list or an out-of-range index skips this block, so no section
                        // view is added and sectionView stays null.
                        sections.getOrNull(defaultIndex)?.let { validSectionLink ->
                            FlipboardManager.instance.currentUser.getOrAddSection(
                                    validSectionLink.remoteId,
                                    validSectionLink.title,
                                    validSectionLink.service,
                                    null,
                                    null,
                                    false).let { target ->
                                followButton.setSection(target)
                                followButton.setFollowingAlignment(true)
                                followButton.from = "flipboard_tv_home"

                                SectionPageView(this, viewModel, target, "flipboard_tv_home", false, false, isLocalTv = true).let { sv ->
                                    sv.onCreate(savedInstanceState)
                                    contentView.addView(sv.getRootView())
                                    // Replays an onResume that arrived before the data did.
                                    if (resumePending) {
                                        resumePending = false
                                        sv.onVisibilityChanged(true, true)
                                    }
                                    sectionView = sv
                                    currentSection = target
                                }
                            }
                        }
                    }.doOnError {
                        loadingView.visibility = View.GONE
                    }.subscribe(SimpleObserver())
                }
    }

    override fun onDestroy() {
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // currentSection is still null if no section was ever loaded.
        FlipboardManager.instance.markItemRead(currentSection, null)
    }

    override fun onPause() {
        super.onPause()
        resumePending = false
        sectionView?.onVisibilityChanged(false, true)
    }

    override fun onResume() {
        super.onResume()
        sectionView.let {
            if (null == it) {
                resumePending = true
            } else {
                it.onVisibilityChanged(true, true)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // launch always sets this flag, so after a 300 ms delay every other
        // FlipboardLocalTvActivity that forEachActivity yields is finished and only this one
        // remains.
        if (AndroidUtils.consumeBooleanExtra(intent!!, "should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayedFunction(300) {
                FlipboardActivity.forEachActivity(FlipboardLocalTvActivity::class.java) { activity ->
                    if (activity != this)
                        activity.finish()
                }
            }
        }

        if (stopped) {
            sectionView?.refreshFeed()
            stopped = false
        }
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    companion object {
        /** This companion, for callers that write `FlipboardLocalTvActivity.launcher.launch(...)`. */
        val launcher get() = this

        /**
         * Creates an intent and launches the [FlipboardLocalTvActivity], asking it to finish other instances.
         */
        fun launch(activity: Activity, finishOthers: Boolean = false) {
            val i = Intent(activity, FlipboardLocalTvActivity::class.java)
            // The flag is put in whatever finishOthers is; finishOthers only decides whether the
            // transition animation is turned off.
            i.putExtra("should_finish_other_section_activities", true)
            activity.startActivity(i)
            if (finishOthers)
                activity.overridePendingTransition(0, 0)
        }
    }
}
