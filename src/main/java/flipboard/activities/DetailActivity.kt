/*
 * Shows one feed item full screen, either as a zoomable image or as a web page driven by a
 * WebDetailView controller, with a top bar (back, source domain, reader mode, overflow), a
 * core-actions bar and an optional banner ad. onCreate resolves the section and item from intent
 * extras or saved state, records read and view events, inflates the layout and calls loadContent,
 * finishing when no content view can be built. The page listener from createWebViewListener keeps
 * isOnItemPage, the reader button and the action counts in step with the page being shown. Time on
 * the item accumulates between onResume and onPause and is reported from onDestroy. The banner ad
 * is queried after the container's first layout, and each successful query replaces the previous
 * ad.
 */
package flipboard.activities

import app.util.AgentInfoHolder
import app.ads3.AdQueryConfig
import app.ads3.AdSlotSize
import app.ads3.AdsRepository
import app.ads3.buildBrandSafetyTargeting
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util2.AndroidUtils
import androidx.lifecycle.lifecycleScope
import auth.FirstLaunchLogin
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.ads2.CrashlyticsLogger
import app.ads2.ImageSaveChecker
import app.ads2.ReaderEduHelper
import app.ads2.EngagementTracker
import app.ads2.SectionItemUtils
import app.detail.ImageDetailView
import app.detail.WebDetailView
import flipboard.core.R
import app.ads2.ActionSheet
import flipboard.gui.FLWebView
import flipboard.gui.id
import flipboard.gui.section.ActionType
import flipboard.gui.section.CommentOptions
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.ItemOverflowMenu
import flipboard.gui.section.ItemViewParams
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.ServiceType
import flipboard.gui.section.SheetOptions
import flipboard.history.ViewHistoryHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import flipboard.util.FlipboardWebViewClient
import flipboard.util.ImageSaver
import flipboard.util.SocialHelper
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import kotlinx.coroutines.launch
import net.ParsedUrl
import prompts.PromptManager
import serialization.BinaryDecoder
import app.settings.FeatureSettingsFragment
import app.usage.UsageEventFactory

class DetailActivity : DetailBaseActivity() {
    /**
     * Must be assigned before onCreate reaches loadAd; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adsRepository: AdsRepository
    /**
     * Read once, on the first successfully placed ad; null means no refresh coroutine is ever
     * launched.
     */
    private val adRefreshInterval: Long? by lazy { adsRepository.detailAdRefreshIntervalMillis }
    /**
     * Post-incremented on each query, so the first query is sent 0, the second 1, and so on.
     */
    private var adRequestCount = 0

    /**
     * The primary item of the section's matching entry, or an item decoded from saved state; stays
     * null when neither exists, and onCreate then builds a placeholder that is used only for
     * events, not for content.
     */
    internal var feedItem: FeedItem? = null
    internal var section: Section? = null
    /**
     * Set by loadContent for image items so that finish fades the screen out.
     */
    private var isImageItem: Boolean = false
    /**
     * When true, repeated vertical over-scroll closes the screen, and the overflow menu leaves out
     * show-less and report.
     */
    private var openedFromBriefing: Boolean = false
    /**
     * Assigned in onCreate after feedItem is set with no return in between, so the listeners and
     * reportItemViewed, which read it only when an item exists, find it initialized.
     */
    lateinit var navFrom: String

    // Whether the web view currently shows the item's own page
    internal var isOnItemPage = true
    /**
     * Last availability reported through onSlowPageLoad.
     */
    internal var readerModeAvailable = false

    private val backButton by id<View>(R.id.detail_action_back)
    internal val sourceDomainTextView by id<TextView>(R.id.detail_source_domain)
    internal val readerViewButton by id<ImageView>(R.id.detail_action_reader_mode)
    private val overflowButton by id<ImageView>(R.id.detail_action_overflow)
    internal val progressBar by id<ProgressBar>(R.id.detail_loading_progress)
    internal val adContainerView by id<ViewGroup>(R.id.detail_ad_container)
    internal val coreActionsBar by id<CoreActionsBar>(R.id.detail_core_actions_bar)

    /**
     * Sent with the item-viewed event from onDestroy.
     */
    private var readerModeTapped = false
    private var itemViewedPending = false
    /**
     * Read from the intent; a promoted item gets no banner ad and the flag is sent with usage
     * events.
     */
    internal var isItemPromoted = false
    private var adView: AdManagerAdView? = null
    /**
     * -1 when the intent carries no carousel position.
     */
    internal var positionInCarousel = -1

    /**
     * Stays null for image items, so web-only calls such as back handling and reader mode do
     * nothing there.
     */
    internal var contentController: WebDetailView? = null

    /**
     * Registered in onCreate and removed in onDestroy, so the item stops calling into this
     * activity once it is gone.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            // Rebind the coreActionBar with the updated feedItem on the next pump of the event queue
            coreActionsBar.post {
                // Uses the current isOnItemPage, so counts stay hidden while the web view shows
                // some other page.
                updateCoreActions(feedItem, isOnItemPage)
            }
        }
    }

    /**
     * Animates the bar toward each reported progress value over 100 ms; the same resetListener
     * instance is attached to every animation.
     */
    private val progressListener = object : WebDetailView.ProgressListener {
        private val resetListener = ProgressResetListener(this@DetailActivity)

        override fun onProgress(progress: Int) {
            // ofInt animates the bar's progress property from its current value to the new one.
            with(ObjectAnimator.ofInt(progressBar, "progress", progress)) {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(resetListener)
                start()
            }
        }

        override fun onError() {
            // Drops the bar to zero at once, without animating.
            progressBar.progress = 0
        }
    }

    /**
     * Either a single-item list or null; this screen never holds more than one item.
     */
    override fun getFeedItems(): List<FeedItem>? = feedItem?.let { listOf(it) }

    private var isFromPushNotification = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may already have finished the activity during its own onCreate.
        if (isFinishing) {
            return
        }

        // Finish immediately if the saved state is older than the allowed restore age.
        if (savedInstanceState != null) {
            // getLong returns 0 for a missing key, so a state without a timestamp skips the age
            // check.
            val stateSavedTimestamp = savedInstanceState.getLong("state_saved_timestamp")
            // E.g. with a maximum age of one hour, a state saved two hours ago makes the activity
            // finish instead of restoring.
            if (stateSavedTimestamp > 0 && System.currentTimeMillis() - stateSavedTimestamp > ConfigSettingStore.getSettings().getItemStateRestoreMaximumAgeIntervalMillis()) {
                log.debug { "exiting, past max restore time" }
                finish()
                return
            }
        }

        val intent = intent

        val sectionId = intent.getStringExtra("extra_section_id")
        if (sectionId != null) {
            section = FlipboardManager.instance.user.findSectionById(sectionId)
        }
        val intentExtras = intent.extras
        // Without a section the screen goes on only if the intent has more than one extra; an
        // intent holding just a section id that matched no section has one extra and finishes.
        if (section == null && (intentExtras == null || intentExtras.size() <= 1)) {
            log.debug { "exiting, no section present" }
            finish()
            return
        }
        val app = FlipboardManager.instance

        // The mobile-data mode is checked only off Wi-Fi; a "disabled" mode shows a toast and
        // finishes.
        if (!app.networkManager.isOnWifi()) {
            val networkStatus = app.networkManager.mobileDataMode()
            if (networkStatus == "disabled") {
                AndroidUtils.showToast(this, R.string.network_not_available)
                finish()
                return
            }
        }

        AgentInfoHolder.setFullscreen(this)

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        isItemPromoted = intent.getBooleanExtra("extra_item_promoted", false)
        positionInCarousel = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val openedFromWidget = intent.getBooleanExtra("extra_opened_from_widget", false)
        // A widget launch always wins over a push-notification nav_from value.
        isFromPushNotification = intent.getStringExtra("flipboard_nav_from") == "push_notification" && !openedFromWidget

        val currentItemId = intent.getStringExtra("extra_current_item")
        section?.let { section ->
            feedItem = section.findItem(currentItemId)?.let {
                it.primaryItem
            }
            if (feedItem == null) {
                // Falls back to the item encoded by onSaveInstanceState; adding it back to the
                // section lets later lookups in that section find it.
                if (savedInstanceState != null) {
                    feedItem = savedInstanceState.getString("state_item_json")?.let { json ->
                        BinaryDecoder.decode(json, FeedItem::class.java)?.also {
                            section.addItems(listOf(it))
                        }
                    }
                }
            }

            // Widget events are sent only for widget launches that are not push launches, matching
            // how isFromPushNotification is derived.
            if (!isFromPushNotification && openedFromWidget) {
                UsageEventFactory.submitWidgetEvent(intent, section.sectionId, currentItemId, feedItem)
            }
        }

        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        // The placeholder feeds only markItemRead, the view events and history; loadContent still
        // receives feedItem, so content must then come from detail_open_url.
        var item: FeedItem? = feedItem
        if (item == null) {
            // No item is available: build a placeholder item, carrying the referring ad if there is one.
            item = FeedItem("synthetic-client-unknown-item-type")
            item.id = currentItemId

            // The extra defaults to 0, so only a positive id attaches an ad holder.
            val referringAdvertiserAdId = intent.getIntExtra("extra_referring_ad_id", 0)
            if (referringAdvertiserAdId > 0) {
                val ad = Ad()
                ad.ad_id = referringAdvertiserAdId.toString()
                ad.ad_type = intent.getStringExtra("extra_referring_ad_type")
                item.adHolder = FeedAdManager.AdHolder(ad)
            }
        }
        // Recorded before content is loaded, so the view is counted even if the activity finishes
        // just below.
        markItemRead(item, section)
        UsageEventFactory.submitViewItem(item, section, navFrom, null, AgentInfoHolder.getAgentInfo(this).first, positionInCarousel, isItemPromoted)
        ViewHistoryHelper.createAndInsertViewHistoryItem(item)

        val view = View.inflate(
            this,
            if (FeatureSettingsFragment.isDetailViewHideOnScroll()) R.layout.detail_container_hide_on_scroll
            else R.layout.detail_container,
            null,
        )
        setContentView(view)

        // loadContent returns null only when there is neither an item nor a URL; for widget
        // launches the launch screen is started on a cleared task so the user is not left with
        // nothing.
        if (loadContent(feedItem, intent.getStringExtra("detail_open_url")) == null) {
            log.debug { "exiting, can't find a fitting detailview" }
            val e = IllegalStateException("can't find a fitting detailview")
            CrashlyticsLogger.logNonFatal(e, "section is $section, item id is ${feedItem?.id}, extras: $intentExtras")
            if (openedFromWidget) {
                val launchIntent = LaunchActivity.createIntent(this, navFrom)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            }
            finish()
            return
        }

        backButton.setOnClickListener { onBackPressed() }

        // The reader button starts disabled until onSlowPageLoad reports that reader mode is
        // available.
        updateReaderButton(readerModeBubbleEnabled = false)
        readerViewButton.setOnClickListener {
            readerModeTapped = true
            contentController?.openReaderView()

            feedItem?.let {
                val usageEvent = UsageEventFactory.createItemEvent(
                    eventCat = UsageEvent.EventCategory.general,
                    action = UsageEvent.EventAction.tap_action,
                    section = section,
                    item = it,
                    associatedService = it.service
                )
                usageEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
                usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                usageEvent.submit()
            }
        }

        overflowButton.setOnClickListener { showOverflowMenu(it) }

        // The action mode follows the item's service and falls back to "flipboard" when there is
        // no item.
        coreActionsBar.coreActionStates.mode = ServiceType.fromServiceId(feedItem?.service ?: "flipboard")
        coreActionsBar.centerAllActions = app.shouldCenterCoreActions()
        coreActionsBar.backgroundAlwaysDark = true
        coreActionsBar.onCoreActionClick = { actionType, isLongClick ->
            dispatchCoreAction(actionType, isLongClick)
        }
        // The first binding assumes the item's own page is showing, so counts are displayed.
        updateCoreActions(feedItem, true)
        feedItem?.let { item ->
            item.addObserver(commentaryObserver)
            // The social card opens on launch only for signed-in users whose intent asks for it.
            if (!app.user.isAnonymous() && intent.getBooleanExtra("extra_open_social_card", false)) {
                SectionActionDispatcher.dispatchCommentWithSocial(
                    SectionNavigationArgs(this, section, navFrom),
                    CommentOptions.ItemCommentOptions(item),
                )
            }
        }
        // Ads need a section id and ad hints, so no ad is requested without a section.
        section?.let { loadAd(it, feedItem) }

        EngagementTracker.recordDetailView()
        FirstLaunchLogin.maybePrompt(activity = this)
    }

    /**
     * Maps a tap or long press on the core-actions bar to a dispatcher call; every call uses
     * "detail" as nav_from, and actions needing an item do nothing when feedItem is null.
     */
    private fun dispatchCoreAction(actionType: ActionType, isLongClick: Boolean) {
        val args = SectionNavigationArgs(this, section, "detail")
        when (actionType) {
            // A long press opens the like action; a plain tap shows like info anchored to the
            // content container.
            ActionType.LIKE -> {
                feedItem?.let { item ->
                    if (isLongClick) {
                        SectionActionDispatcher.dispatchLikeAction(args, CommentOptions.ItemCommentOptions(item))
                    } else {
                        SectionActionDispatcher.dispatchLikeInfo(args, ItemViewParams.ItemViewItemParams(item, itemView = contentContainer))
                    }
                }
            }
            ActionType.COMMENT -> {
                feedItem?.let { item ->
                    SectionActionDispatcher.dispatchCommentWithSocial(
                        args,
                        CommentOptions.ItemCommentOptions(item),
                    )
                }
            }
            // Order matters: a long press replies; otherwise the item is flipped when it is an
            // image or the web view still shows its webUrl; otherwise the current URL is flipped.
            // E.g. after following a link out of the article, sourceUrl differs from webUrl and
            // the link itself is flipped. With no item and no URL nothing happens.
            ActionType.FLIP -> {
                val item = feedItem
                val sourceUrl = contentController?.url
                when {
                    isLongClick && item != null -> SectionActionDispatcher.dispatchReplyAction(args, CommentOptions.ItemCommentOptions(item))
                    item != null && (item.isImage || sourceUrl == item.webUrl) ->
                        SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.FeedItemTarget(item, topicName = item.topicName))
                    sourceUrl != null -> {
                        UsageEventFactory.createTapFlipEvent(section?.feedType, "detail").submit()
                        SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.UrlTarget(sourceUrl))
                    }
                }
            }
            // Shares the item under the same test as flip; otherwise a fresh item carrying only
            // the web view's current URL is shared.
            ActionType.SHARE -> {
                val item = feedItem?.takeIf {
                    it.isImage || contentController?.url == it.webUrl
                } ?: FeedItem().apply {
                    sourceURL = contentController?.url
                }
                SectionActionDispatcher.dispatchShare(args, SheetOptions.ItemSheetOptions(item))
            }
            // Passes the item's own service as the target, unlike a plain flip.
            ActionType.EXTERNAL_REPOST -> feedItem?.let { item ->
                SectionActionDispatcher.dispatchFlipAction(args, SectionItemRequest.FeedItemTarget(item, item.service, item.topicName))
            }
            ActionType.MASTODON_BOOST -> {
                feedItem?.let { item ->
                    SectionActionDispatcher.dispatchMastodonBoost(args, FeedItemHolder(item))
                }
            }
            else -> Unit
        }
    }

    /**
     * Builds a query for the section with its ad-unit hint and a single 320x50 slot; promoted
     * items, and queries the repository declines, hide the container instead.
     */
    private fun loadAd(section: Section, item: FeedItem?) {
        val adQueryConfig = AdQueryConfig(
            section.sectionId,
            section.meta.adHints?.gamAdUnit?.unit_id,
            FlipboardManager.instance.isBoxerBuild,
            listOf(AdSlotSize._320x50),
        )
        if (!isItemPromoted && adsRepository.shouldLoadDetailBannerAd(adQueryConfig)) {
            adContainerView.visibility = View.VISIBLE
            // Query the ad once the container is laid out and its width is known
            adContainerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removed first, so only the first layout pass launches a query; leaving it
                    // attached would start another coroutine on every relayout.
                    view.removeOnLayoutChangeListener(this)
                    // Converts pixels to dp; e.g. 1080 px at density 3.0 gives 360 dp.
                    val containerWidthDp = (adContainerView.width / resources.displayMetrics.density).toInt()
                    // Launched in lifecycleScope, so the work is cancelled when the activity is
                    // destroyed.
                    lifecycleScope.launch(
                        block = SetupBannerAdCoroutine(this@DetailActivity, adQueryConfig, section, item, containerWidthDp),
                    )
                }
            })
        } else {
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Called from the setup and refresh coroutines; the slot height of 50 matches the 320x50 size
     * in the query.
     */
    internal suspend fun queryAndPlaceAd(
        adQueryConfig: AdQueryConfig,
        section: Section,
        item: FeedItem?,
        containerWidthDp: Int
    ) {
        log.debug { "[queryAndPlaceAd] querying ad..." }
        val newAdView = adsRepository.queryAd(
            this,
            adQueryConfig,
            section,
            item,
            containerWidthDp,
            50,
            false,
            item?.buildBrandSafetyTargeting(FlipboardManager.instance.isBoxerBuild),
            adRequestCount++,
        )
        // On success the previous ad is destroyed and removed before the new one is added, so the
        // container holds at most one ad; each placement launches a refresh coroutine with the
        // same arguments when an interval is configured.
        if (newAdView != null) {
            adView?.let {
                log.debug { "[queryAndPlaceAd] removing previous ad" }
                it.destroy()
                adContainerView.removeAllViews()
            }
            log.debug { "[queryAndPlaceAd] placing new ad" }
            adView = newAdView
            adContainerView.addView(newAdView)
            adRefreshInterval?.let { refreshInterval ->
                lifecycleScope.launch(
                    block = RefreshAdCoroutine(refreshInterval, this, adQueryConfig, section, item, containerWidthDp),
                )
            }
        } else if (adView == null) {
            log.debug { "[queryAndPlaceAd] ad query failed" }
            adContainerView.visibility = View.GONE
        }
    }

    /**
     * Recomputed on every touch event: swipe-back is allowed when the page sits at its left edge
     * or several fingers are down, so horizontal page scrolling is not taken as a back gesture.
     * Image items have no controller and keep the false value set in loadContent.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val controller = contentController
        var handled = false
        if (controller != null) {
            // Swiping back is only allowed while the page is not scrolled sideways, or with several pointers
            swipeBackEnabled = controller.webView == null || controller.webView?.scrollX == 0 || ev.pointerCount > 1
        }
        try {
            // An IllegalArgumentException thrown while dispatching is logged and the event is
            // reported as not handled.
            handled = super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            log.error(e)
        }
        return handled
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateOrientation()
    }

    /**
     * The ad and the observer are released first; the item-viewed report runs after
     * super.onDestroy using the time gathered by onPause, and the web view is then pointed at a
     * blank page.
     */
    override fun onDestroy() {
        adView?.destroy()
        adView = null
        feedItem?.removeObserver(commentaryObserver)
        super.onDestroy()
        reportItemViewed(feedItem)
        contentController?.webView?.loadUrl("about:blank")
    }

    override fun onDetachedFromWindow() {
        // Clears the viewed item recorded for this section.
        FlipboardManager.instance.setViewedItem(section, null)
    }

    /**
     * elapsedRealtime-based bookkeeping: onResume stores the start, onPause adds the interval to
     * timeSpent, and reportItemViewed reads and resets the total.
     */
    private var resumeTimestamp = 0L
    private var timeSpent = 0L
    /**
     * Posts section time spent from activeTime plus the current interval when resumeTime is set,
     * returns result code 3 with an empty intent, and fades image items out with no enter
     * animation.
     */
    override fun finish() {
        section?.let {
            var timeSpentMs = activeTime
            if (resumeTime > 0) timeSpentMs += System.currentTimeMillis() - resumeTime
            SectionTracker.sharedCache.post(SectionTimeSpent(it.sectionId, timeSpentMs))
        }
        setResult(
            3,
            Intent(),
        )
        super.finish()
        if (isImageItem) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
        // E.g. resumed at 10,000 ms and paused at 70,000 ms adds 60,000 ms.
        timeSpent += SystemClock.elapsedRealtime() - resumeTimestamp
        contentController?.webViewClient?.pause()

        // Extra diagnostics for debug users
        val debugUsers = ConfigSettingStore.getSettings().getDebugUsers()
        // These extra Crashlytics logs are written only for users listed as debug users in the
        // settings.
        if (debugUsers.contains(FlipboardManager.instance.user.uid)) {
            if (!FlipboardManager.instance.networkManager.isConnected()) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            CrashlyticsLogger.logNonFatal(RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs")
        }
    }

    override fun onResume() {
        super.onResume()
        resumeTimestamp = SystemClock.elapsedRealtime()
        contentController?.webViewClient?.resume()
        // Posted to the container's queue so pending prompts show after the work already queued on
        // the main thread.
        contentContainer.post { PromptManager.showPending(this) }
        adView?.resume()
    }

    /**
     * Back goes first to the web controller (e.g. page history), then removes the top back-stack
     * fragment, and only then falls back to the default handling.
     */
    override fun onBackPressed() {
        contentController?.let {
            if (it.handleBackPress()) {
                return
            }
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            val currFragment = supportFragmentManager.findFragmentById(entry.id)
            if (currFragment != null) {
                // Removes the fragment and pops its entry at once, so a second back press sees the
                // updated stack.
                supportFragmentManager.beginTransaction().remove(currFragment).commit()
                supportFragmentManager.popBackStackImmediate()
                return
            }
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val item = feedItem
        if (item != null) {
            // Read back in onCreate when the section no longer holds the item.
            outState.putString("state_item_json", BinaryDecoder.encode(item))
        }
        // Save current timestamp so we can finish the activity on restore if it's too old.
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }

    /**
     * Returns the view that shows the content, or null when there is neither an item nor a URL.
     * Image items get an ImageDetailView that closes on a single tap; anything else uses the web
     * view, with a controller built from the URL when one is given, otherwise from the item.
     */
    private fun loadContent(item: FeedItem?, detailOpenUrl: String?): View? {
        if (item == null && detailOpenUrl == null) {
            return null
        }
        return if (item != null && item.isImage) {
            // Disabled here, and dispatchTouchEvent never re-enables it, because no controller
            // exists for images.
            swipeBackEnabled = false
            isImageItem = true
            ImageDetailView(this, section, item).also { imageDetailView ->
                imageDetailView.setOnSingleTapListener(ImageViewTouch.OnImageViewTouchSingleTapListener {
                    finish()
                })
                findViewById<ViewGroup>(R.id.detail_content_container_image)
                    .also {
                        it.addView(imageDetailView)
                        it.visibility = View.VISIBLE
                    }
                adContainerView.setBackgroundResource(R.color.true_black)
            }
        } else {
            findViewById<FLWebView>(R.id.detail_content_container_web).apply {
                visibility = View.VISIBLE
                contentController = if (detailOpenUrl != null) {
                    WebDetailView(
                        this@DetailActivity,
                        this,
                        section,
                        createWebViewListener(),
                    )
                } else {
                    WebDetailView(
                        this@DetailActivity,
                        this,
                        section,
                        item,
                        createWebViewListener(),
                    )
                }
                // Only the URL constructor needs an explicit load; the item constructor takes the
                // item instead.
                detailOpenUrl?.let { contentController?.loadUrl(detailOpenUrl) }

                adContainerView.setBackgroundResource(R.color.dark_mode_surface)
                progressBar.visibility = View.VISIBLE

                contentController?.setProgressListener(progressListener)

                // Counts consecutive vertically clamped over-scroll callbacks, and any unclamped
                // one resets the count. The fifth in a row closes the screen: at scrollY 0 (the
                // top) it slides out to the bottom, otherwise to the top.
                if (openedFromBriefing) {
                    // Repeated vertical over-scrolling closes the activity
                    contentController?.webView?.overScrollListener = object : FLWebView.OverScrollListener {
                        private var overScrollMaxCount = 0
                        override fun onOverScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                            if (clampedY) {
                                if (++overScrollMaxCount >= 5) {
                                    finish()
                                    if (scrollY == 0) {
                                        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom)
                                    } else {
                                        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
                                    }
                                }
                            } else {
                                overScrollMaxCount = 0
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hidden for image items; otherwise shown, enabled only when reader mode is offered, and
     * tinted white_75 when enabled or white_30 when not.
     */
    internal fun updateReaderButton(readerModeBubbleEnabled: Boolean) {
        if (feedItem?.isImage == true) {
            readerViewButton.visibility = View.GONE
        } else {
            readerViewButton.visibility = View.VISIBLE
            readerViewButton.isEnabled = readerModeBubbleEnabled
            readerViewButton.setImageResource(R.drawable.ic_blnc_reader)
            AndroidUtils.setTint(
                readerViewButton,
                AndroidUtils.getColor(
                    this,
                    if (readerModeBubbleEnabled) {
                        R.color.white_75
                    } else {
                        R.color.white_30
                    },
                ),
            )
        }
    }

    /**
     * Counts show only when showCounts is true (the item's own page); an item without commentary
     * keeps its old counts. For social feeds showCoreActions changes how like and share counts are
     * taken and turns off long press on like and share. E.g. off the item page the like count is
     * 0, not active and dimmed, and comment is dimmed.
     */
    internal fun updateCoreActions(item: FeedItem?, showCounts: Boolean) {
        val coreActionStates = coreActionsBar.coreActionStates
        val showCoreActions = section?.isSocialFeed() == true
        item?.commentary?.let {
            coreActionStates.like.count = if (showCounts) it.likeCount(showCoreActions) else 0
            coreActionStates.comment.count = if (showCounts) it.commentCount() else 0
            coreActionStates.flip.count = if (showCounts) it.shareCount(showCoreActions) else 0
        }
        coreActionsBar.coreActionStates.like.active = showCounts && item?.isLiked == true
        // ActionState.visible makes a button tappable (dimmed otherwise); ActionState.enabled allows its long press
        coreActionStates.like.visible = showCounts && item?.isLikeable() == true && !FlipboardManager.instance.user.isReadOnly()
        coreActionStates.like.enabled = !showCoreActions
        coreActionStates.comment.visible = showCounts
        // Without an item, share and flip stay tappable so the current URL can still be used.
        coreActionStates.share.visible = item == null || item.getCanShareLink()
        coreActionStates.share.enabled = !showCoreActions
        coreActionStates.flip.visible = item == null || item.canShareUrl()
    }

    private fun markItemRead(feedItem: FeedItem?, section: Section?) {
        // Acts only on readable items not yet read.
        if (feedItem != null && feedItem.canRead && !feedItem.isRead) {
            FlipboardManager.instance.markItemRead(section, feedItem)
            FlipboardManager.instance.markItemRead(section, null)
        }
    }

    /**
     * Time sent is the accumulated resumed time minus the web client's load time; e.g. 90,000 ms
     * resumed and 5,000 ms loading gives 85,000 ms. Values below 0 or above 12 hours are logged as
     * non-fatal and sent as 0. Afterwards the total resets and the timer restarts.
     */
    private fun reportItemViewed(feedItem: FeedItem?) {
        if (feedItem != null) {
            var timeSpentMs = (timeSpent - (contentController?.webViewClient?.totalLoadTime ?: 0L))
            timeSpentMs = if (timeSpentMs > 12 * 60 * 60 * 1000L || timeSpentMs < 0L) {
                CrashlyticsLogger.logNonFatal(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=$timeSpentMs")
                0L
            } else {
                timeSpentMs
            }
            UsageEventFactory.submitItemViewed(feedItem, section, itemViewedPending, 1, 0, timeSpentMs, navFrom, null, readerModeTapped, positionInCarousel, isItemPromoted)
            itemViewedPending = false

            timeSpent = 0

            resumeTimestamp = SystemClock.elapsedRealtime()
        }
    }

    override fun getScreenName() = "item"

    override fun getSection(): Section? = section

    /**
     * Builds the overflow menu from the current state: view-on-web needs a non-blank URL (the web
     * view's current one, else the item's sourceURL); save image needs the item page and an image
     * that can be saved; show-less and report need a section and a screen not opened from a
     * briefing.
     */
    private fun showOverflowMenu(anchorView: View) {
        val overflowMenu = ActionSheet(this)
        val item = feedItem
        val url = contentController?.url ?: item?.sourceURL
        if (url != null && url.isNotBlank()) {
            overflowMenu.addActionResId(R.string.view_on_web_popover) {
                SocialHelper.openUriExternally(this@DetailActivity, Uri.parse(url))
                item?.let {
                    val usageEvent = UsageEventFactory.createItemEvent(
                        eventCat = UsageEvent.EventCategory.item,
                        action = UsageEvent.EventAction.tap_view_on_web,
                        section = section,
                        item = it,
                        associatedService = it.service
                    )
                    usageEvent.set(UsageEvent.CommonEventData.nav_from, "detail")
                    usageEvent.submit()
                }
            }
        }
        if (item != null) {
            if (isOnItemPage && ImageSaveChecker.canSave(item)) {
                overflowMenu.addActionResId(R.string.save_image_to_device) {
                    ImageSaver.saveImageWithPermission(this, item, section)
                }
            }
            section?.let { itemSection ->
                if (!openedFromBriefing && (item.canMute || FlipboardManager.instance.isShowLessEnabled() && itemSection.isSocialFeed())) {
                    overflowMenu.addActionResId(R.string.show_less_like_this) {
                        ItemOverflowMenu.showLessLikeThis(
                            this,
                            item,
                            itemSection,
                            ItemOverflowMenu.buildReasonText(this, item, itemSection, "detail"),
                            "detail",
                        )
                    }
                }
                if (!openedFromBriefing) {
                    overflowMenu.addActionResId(R.string.flag_inappropriate) {
                        ItemOverflowMenu.showReportMenu(this, item, itemSection, "detail")
                    }
                }
            }
        }
        overflowMenu.show()
    }

    /**
     * Listener given to the WebDetailView; every page start resets the reader button and records
     * whether the new page is the item's own page.
     */
    private fun createWebViewListener(): FlipboardWebViewClient.PageListener {
        return object : FlipboardWebViewClient.PageListener {
            override fun onPageStart(url: String, isItemPage: Boolean) {
                // Shows the domain of the page being loaded; an unparsable URL leaves the text
                // empty.
                sourceDomainTextView.text = ParsedUrl.parse(url)?.domain()
                updateReaderButton(false)
                isOnItemPage = isItemPage
                updateCoreActions(feedItem, isItemPage)
            }

            /**
             * Reader mode is offered only when the page supports it and the feature is on; the
             * education hint is anchored to the button.
             */
            override fun onSlowPageLoad(available: Boolean) {
                readerModeAvailable = available
                updateReaderButton(available && ReaderEduHelper.isReaderEnabled())
                ReaderEduHelper.showEduIfNeeded(this@DetailActivity, readerViewButton)
            }

            /**
             * Records a web-enter event and a history entry each time the page resumes.
             */
            override fun onPageResumed() {
                feedItem?.let { item ->
                    val usageEvent = UsageEventFactory.createItemEnterEvent(item, section, navFrom, null, positionInCarousel, isItemPromoted)
                    usageEvent.event_category = UsageEvent.EventCategory.general
                    usageEvent.event_action = UsageEvent.EventAction.link_webenter
                    usageEvent.submit()
                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                }
            }

            /**
             * Records the time the page reports with a web-view event, plus a history entry.
             */
            override fun onPageTimeRecorded(timeSpentMs: Long) {
                feedItem?.let { item ->
                    val usageEvent = UsageEventFactory.createItemEnterEvent(item, section, navFrom, null, positionInCarousel, isItemPromoted)
                    usageEvent.event_category = UsageEvent.EventCategory.general
                    usageEvent.event_action = UsageEvent.EventAction.link_webview
                    usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpentMs)
                    usageEvent.submit()
                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                }
            }
        }
    }

    companion object {
        /**
         * Shared by DetailActivity and the helpers in this package under the "detail-tab" tag.
         */
        internal val log = FlipLog.getLogger("detail-tab")
    }
}
