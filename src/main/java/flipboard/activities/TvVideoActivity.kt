/*
 * Plays one video item in a full-window player with a custom control overlay, a list of more
 * videos underneath, an optional preroll ad, and usage reporting. Intent extras are read by
 * loadIntentExtras into the URL, sections and item. startPlayback then binds the player and either
 * waits for a preroll lookup or goes on at once, and onResume starts play only when no lookup is
 * pending. The layout switches between a watch and a fullscreen constraint set based on
 * orientation, the video's aspect ratio and controlsShown. controlCallback and the orientation
 * listener share reverseLandscape and landscapeLocked to force an orientation and then release it.
 * onNewIntent reports on the old item, resets per-video state and reruns the same load-and-play
 * path.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.InlineVideoPlayer
import flipboard.gui.TvPlayerControlView
import flipboard.gui.viewProperty
import flipboard.gui.section.SectionTimeSpent
import flipboard.gui.section.SectionTracker
import flipboard.history.ViewHistoryHelper
import flipboard.model.FeedItem
import flipboard.service.FeedItemValidator
import flipboard.service.FlipboardManager
import flipboard.service.PrerollAdManager
import flipboard.service.PrerollInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog
import kotlin.math.abs
import rx.DisposableObserver
import io.reactivex.rxjava3.disposables.Disposable
import app.usage.UsageEventFactory
import app.util.getScreenOrientation
import app.util.ColorUtils
import app.util.observeOnMainThread
import app.ads2.VideoIntentFactory

class TvVideoActivity : FlipboardActivity() {

    private val logger = FlipLog.getOrCreate("tv_video_activity")
    private val loadingView: FLBusyView by viewProperty(R.id.tv_video_loading)
    private val playerView: PlayerView by viewProperty(R.id.tv_video_playerView)
    private val playerControlView: TvPlayerControlView by viewProperty(R.id.tv_video_player_control_view)
    private val titleViewFullscreen: TextView by viewProperty(R.id.tv_video_fullscreen_title)
    private val backButton: View by viewProperty(R.id.tv_video_back_button)
    private val backTitleGroup: Group by viewProperty(R.id.tv_video_back_title_group)
    private val feedContainer: ViewGroup by viewProperty(R.id.tv_video_feed_container)
    /**
     * Created in onCreate only when the origin section resolves, so it stays null, and the
     * more-videos list stays empty, otherwise.
     */
    private var feedCardController: MoreVideosController? = null
    /**
     * Set by loadIntentExtras, which throws if the extra is absent; startPlayback reads it, so
     * extras must be loaded first.
     */
    private lateinit var videoUrl: String
    private var videoMimeType: String? = null
    private var originSection: Section? = null
    private var moreVideosSection: Section? = null
    private var currentSection: Section? = null
    private var feedItem: FeedItem? = null
    private lateinit var navFrom: String
    private lateinit var videoComponent: InlineVideoPlayer
    /**
     * Last percent seen by onProgress; a repeated value is ignored, so no quartile is submitted
     * twice for the same percent.
     */
    private var playProgress: Float = 0f
    private var playbackComplete: Boolean = false
    /**
     * Five flags passed to submitQuartile on every progress change; onSessionEnded reports the
     * highest set index, and onNewIntent replaces the array for each new video.
     */
    private var segmentsWatched = BooleanArray(5)
    private var startMethod: String? = null

    // Orientation
    private var lastOrientation: Int = 0
    /**
     * Set when code forces portrait while in landscape; the next near-portrait sensor reading only
     * clears it instead of handing orientation back to the user.
     */
    private var reverseLandscape = false
    /**
     * Mirror of reverseLandscape for a forced landscape; the next near-landscape reading clears
     * it.
     */
    private var landscapeLocked = false
    /**
     * True after play(), false after pause() or an orientation change; in portrait it selects the
     * fullscreen layout only for a tall video.
     */
    private var controlsShown = false

    // Pre-rolls
    private var prerollPending = false
    private var prerollSubscription: Disposable? = null
    private var orientationListener: OrientationEventListener? = null

    /**
     * Bridges player callbacks to the control view, the window flags and usage events.
     */
    private val videoListener = object : InlineVideoPlayer.PlaybackListener {
        override fun onPlayingChanged(isPlaying: Boolean) {
            playerControlView.updatePlayPauseButton(isPlaying)
            // The screen is kept awake only while the player reports it is playing, and the flag
            // is dropped on any pause.
            if (isPlaying) {
                playbackComplete = false
                playerControlView.updateShowTimeout()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onBufferingComplete() {}

        override fun onAdEventReceived(event: AdEvent, isLifeStream: Boolean) {
            PrerollAdManager.onAdEvent(event, isLifeStream)
        }

        override fun onProgress(percent: Float, eventTimeForThisProgress: Long) {
            if (playProgress != percent) {
                playProgress = percent
                // Only an exact 100 marks completion; then currentPosition reports the full
                // duration and the controls stay up at the end.
                if (percent == 100f) {
                    playbackComplete = true
                    playerControlView.show()
                }
                feedItem?.let { UsageEventFactory.submitQuartile(it, originSection, percent.toInt(), segmentsWatched, navFrom) }
            }
        }

        override fun onSessionEnded(endTimeMs: Long, bufferCount: Int) {
            logger.d("Video total play time $endTimeMs ms")
            feedItem?.let {
                // Index of the last watched segment: flags true, true, true, false, false give 2,
                // and all false give -1.
                val quarterCount = segmentsWatched.lastIndexOf(true)
                UsageEventFactory.submitPlayback(it, originSection, endTimeMs, quarterCount, bufferCount, startMethod,
                        playbackStarted, videoComponent.isAdStarted, navFrom, videoComponent.prerollReason)
            }
        }
    }

    /**
     * Answers the control view from currentSection and feedItem; next and previous are not played
     * in place but handed to VideoIntentFactory.launchVideo with the same sections.
     */
    private val controlCallback = object : TvPlayerControlView.MediaPlayerController {
        override fun hasPrevious(): Boolean {
            val section = currentSection ?: return false
            val item = feedItem ?: return false
            return section.findPreviousItemOfType(item, "video")?.videoUrl != null
        }
        override fun hasQueue(): Boolean {
            return feedItem != null && currentSection != null && feedItem!!.isVideo
        }
        // In portrait, only a tall video needs a relayout; in landscape it forces portrait and
        // sets reverseLandscape so the sensor listener does not release it at once.
        override fun pause() {
            controlsShown = false
            if (isPortraitOrientation()) {
                if (isVideoInProgressCheck()) {
                    updateLayout()
                }
            }
            else {
                reverseLandscape = true
                landscapeLocked = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }
        // After completion the duration is returned, so the control shows the position at the very
        // end.
        override val currentPosition: Long
            get() = if (playbackComplete) videoComponent.duration else videoComponent.currentPosition
        // A tall video stays in portrait and switches to fullscreen; any other video forces
        // landscape and sets landscapeLocked so the listener keeps it there until the device
        // turns.
        override fun play() {
            controlsShown = true
            if (isVideoInProgressCheck()) {
                if (isPortraitOrientation()) {
                    updateLayout()
                }
                else {
                    reverseLandscape = true
                    landscapeLocked = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                reverseLandscape = false
                landscapeLocked = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        // Reports whether the fullscreen layout is in use, not the player's own state.
        override fun isPlaying(): Boolean {
            return shouldUseFullscreenLayout()
        }
        override fun hasNext(): Boolean {
            val section = currentSection ?: return false
            val item = feedItem ?: return false
            return section.findNextItemOfType(item, "video")?.videoUrl != null
        }
        override val duration: Long
            get() = videoComponent.duration
        override val nextItem: FeedItem?
            get() {
                val item = feedItem ?: return null
                val section = currentSection ?: return null
                return section.findNextItemOfType(item, "video")
            }
        override fun replay() {
            videoComponent.togglePlayPause()
        }
        override fun playNext(nextMethod: UsageEvent.PlaybackStartMethodData) {
            val section = currentSection ?: return
            val item = feedItem ?: return
            // Marked before launching so the next item's session is counted as started from the
            // queue.
            playbackStarted = true
            val nextItem = section.findNextItemOfType(item, "video")
            nextItem?.let {
                VideoIntentFactory.launchVideo(
                    this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId,
                    nextItem.idString, nextItem, nextItem.videoUrl, "media_player", true, true, nextMethod.name)
            }
        }
        override fun playPrevious(prevMethod: UsageEvent.PlaybackStartMethodData) {
            val item = feedItem ?: return
            val section = currentSection ?: return
            playbackStarted = true
            val previousItem = section.findPreviousItemOfType(item, "video")
            previousItem?.let {
                VideoIntentFactory.launchVideo(
                        this@TvVideoActivity, originSection?.remoteId, moreVideosSection?.remoteId,
                        previousItem.idString, previousItem, previousItem.videoUrl, "media_player", true, true, prevMethod.name)
            }
        }
    }

    /**
     * Reported with each playback session and reset by onNewIntent.
     */
    private var playbackStarted = false

    /**
     * The user's orientation preference is the default this activity asks for; the forced sensor
     * orientations come from controlCallback.
     */
    override fun updateOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun getScreenName(): String = "video"

    /**
     * Section time is reported after super.finish, using activeTime and resumeTime.
     */
    override fun finish() {
        logger.d("TvVideoActivity finish")
        super.finish()
        reportSectionView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only a real orientation change relayouts and clears controlsShown; other configuration
        // changes leave the layout alone.
        if (lastOrientation != newConfig.orientation) {
            updateLayout()
            controlsShown = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d("TvVideoActivity onCreate")
        super.onCreate(savedInstanceState)
        touchEnabled = false
        setBottomSheetEnabled(true)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val intent = intent ?: return
        setContentView(R.layout.tv_video_watch_view)
        // Must come before updateLayout, which reads the player's aspect ratio through
        // isVideoInProgressCheck.
        videoComponent = InlineVideoPlayer(playerView, loadingView, isLooping = false, controlView = playerControlView)
        updateLayout()
        loadIntentExtras(intent)
        loadingView.indeterminateDrawable.colorFilter = ColorUtils.getTintFilter(Color.WHITE)
        playerControlView.mediaPlayerController = controlCallback

        // The more-videos list starts at the current item and is disposed in onDestroy.
        originSection?.let {
            feedCardController = MoreVideosController(this, it, moreVideosSection, "media_player", feedItem).apply {
                subscribe()
                feedContainer.addView(getRecyclerView())
            }
        }

        backButton.setOnClickListener {
            onBackButtonClick(it)
        }
        // Every touch is consumed; only ACTION_DOWN toggles the controls, so a drag does not
        // toggle them again.
        playerView.setOnTouchListener { _, event ->
            onPlayerTouch(event)
        }
        // The back button and title appear and disappear together with the controls.
        playerControlView.showHideCallback = { show -> backTitleGroup.visibility = if (show) View.VISIBLE else View.GONE }
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                // Acts only when system auto-rotate is on and code has forced an orientation.
                // Within 5 degrees of 0 or 180 counts as portrait, and within 5 of 90 or 270 as
                // landscape. Example: play() forces landscape, the device reaching 90 clears
                // landscapeLocked, and later reaching 0 sets USER. Because
                // OrientationEventListener reports -1 for a flat device, abs(-1) < 5 treats flat
                // as portrait.
                if (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1 &&
                        requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                    if (abs(orientation) < 5 || abs(orientation - 180) < 5) {
                        if (reverseLandscape) reverseLandscape = false
                        else if (!landscapeLocked) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    } else if (abs(orientation - 90) < 5 || abs(orientation - 270) < 5) {
                        if (landscapeLocked) landscapeLocked = false
                        else if (!reverseLandscape) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    }
                }
            }
        }.apply { enable() }
        startPlayback()
    }

    /**
     * Ends the player session, then stops the more-videos list, the sensor listener and any
     * preroll lookup before the final item report.
     */
    override fun onDestroy() {
        logger.d("TvVideoActivity onDestroy")
        super.onDestroy()
        videoComponent.endSession()
        feedCardController?.dispose()
        orientationListener?.disable()
        prerollSubscription?.dispose()
        reportItemViewed()
    }

    /**
     * The old session is ended and the old item is reported before loadIntentExtras replaces it.
     * Counters and activeTime are reset so the next item's reports start from zero, and the list
     * is then moved to the new item.
     */
    override fun onNewIntent(newIntent: Intent) {
        logger.d("TvVideoActivity onNewIntent")
        super.onNewIntent(intent)
        setIntent(newIntent)
        videoComponent.endSession()
        playbackComplete = false
        videoComponent.clear()
        playProgress = 0f
        segmentsWatched = BooleanArray(5)
        playbackStarted = false
        reportItemViewed()
        reportSectionView()
        activeTime = 0
        loadIntentExtras(intent)
        startPlayback()
        feedCardController?.setCurrentFeedItem(feedItem)
    }

    /**
     * Pausing here pairs with onResume, which restarts the video only when no preroll lookup is
     * pending.
     */
    override fun onPause() {
        logger.d("TvVideoActivity onPause")
        super.onPause()
        videoComponent.pausePlayback()
        playerControlView.hide()
    }

    override fun onResume() {
        // Fullscreen is applied on every resume, not only in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        logger.d("TvVideoActivity onResume")
        super.onResume()
        // With a lookup pending, applyPrerollResult starts the video instead.
        if (!prerollPending) videoComponent.play()
    }

    /**
     * Null optional ids and start method are left out of the intent, so the reader gets null for
     * them; with singleTop, a running instance on top gets the intent through onNewIntent.
     */
    companion object IntentBuilder {
        fun createIntent(context: Context,
                         videoUrl: String,
                         mimeType: String?,
                         navFrom: String,
                         originSectionId: String?,
                         moreVideosSectionId: String?,
                         feedItemId: String?,
                         singleTop: Boolean,
                         startMethod: String?): Intent {
            val intent = Intent(context, TvVideoActivity::class.java)
            intent.putExtra("extra_video_url", videoUrl)
            intent.putExtra("extra_video_mime_type", mimeType)
            originSectionId?.let { intent.putExtra("extra_origin_section_id", it) }
            moreVideosSectionId?.let { intent.putExtra("extra_more_videos_section_id", it) }
            feedItemId?.let { intent.putExtra("extra_feed_item_id", feedItemId) }
            intent.putExtra("extra_nav_from", navFrom)
            if (singleTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startMethod?.let { intent.putExtra("extra_start_method", it) }
            return intent
        }
    }

    /**
     * Loads the constraint set from a layout resource and applies it to the root. The fullscreen
     * set also adds the title to the group, so the title is shown only in fullscreen.
     */
    private fun updateLayout() {
        val mainLayout = findViewById<ConstraintLayout>(R.id.tv_video_main)

        if (shouldUseFullscreenLayout()) {
            val constraints = ConstraintSet()
            constraints.load(this, R.layout.tv_video_fullscreen_constraint_set)
            constraints.applyTo(mainLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back_button)
        } else {
            val constraints = ConstraintSet()
            constraints.load(this, R.layout.tv_video_watch_view)
            constraints.applyTo(mainLayout)
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_button)
        }
    }

    /**
     * The item is looked up in the more-videos section first, then in the origin section;
     * currentSection follows the same preference for next and previous.
     */
    private fun loadIntentExtras(intent: Intent) {
        videoUrl = requireNotNull(intent.getStringExtra("extra_video_url"))
        videoMimeType = intent.getStringExtra("extra_video_mime_type")
        originSection = intent.getStringExtra("extra_origin_section_id")?.let {
            FlipboardManager.instance.currentUser.findSectionById(it)
        }
        moreVideosSection = intent.getStringExtra("extra_more_videos_section_id")?.let {
            FlipboardManager.instance.currentUser.findSectionById(it)
        }

        currentSection = moreVideosSection ?: originSection
        val feedItemId = intent.getStringExtra("extra_feed_item_id")
        feedItem = FeedItemValidator.resolveActivityItem(moreVideosSection?.findItemInAll(feedItemId)
                ?: originSection?.findItemInAll(feedItemId))
        // A missing source is reported as unknown so usage events always carry a value.
        navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
        startMethod = intent.getStringExtra("extra_start_method")

        // A view event and history entry are recorded for each loaded item, including items opened
        // through onNewIntent.
        feedItem?.let {
            UsageEventFactory.submitViewItem(it, originSection, navFrom, null, null)
            ViewHistoryHelper.createAndInsertViewHistoryItem(it)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    /**
     * Landscape always uses fullscreen; portrait uses it only for a tall video, such as ratio
     * 0.5625, while controlsShown is true.
     */
    private fun shouldUseFullscreenLayout(): Boolean {
        return !isPortraitOrientation() || (isVideoInProgressCheck() && controlsShown)
    }
    private fun isPortraitOrientation(): Boolean {
        val orientation = getScreenOrientation(this)
        return orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
    /**
     * A ratio of 0 means no size is known yet, and ratios of 1 or more, such as 1.78, are square
     * or wide, so only values strictly between 0 and 1 count.
     */
    private fun isVideoInProgressCheck(): Boolean {
        return videoComponent.aspectRatio > 0.0f && videoComponent.aspectRatio < 1.0f
    }

    private fun onBackButtonClick(view: View) {
        finish()
    }

    private fun onPlayerTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (playerControlView.isVisible) {
                playerControlView.hide()
            } else {
                playerControlView.show()
            }
        }
        return true
    }

    /**
     * Time spent is activeTime plus the current resumed stretch: 4000 ms stored plus 2000 ms since
     * resume gives 6000.
     */
    private fun reportSectionView() {
        originSection?.let {
            var timeSpent = activeTime
            if (resumeTime > 0) {
                timeSpent += System.currentTimeMillis() - resumeTime
            }
            SectionTracker.sharedCache.post(SectionTimeSpent(it.remoteId, timeSpent))
        }
    }

    /**
     * The previous preroll subscription is disposed after binding, so a late result for the old
     * video cannot change the new one.
     */
    private fun startPlayback() {
        videoComponent.bind(videoUrl, videoMimeType, videoListener)

        // Ads
        val adManager = PrerollAdManager
        adManager.onVideoChanged()
        prerollSubscription?.dispose()

        // The ad tag is set either way; play starts here only if a lookup was pending and the
        // activity is resumed, else onResume starts it.
        fun applyPrerollResult(it: PrerollInfo) {
            videoComponent.setAdTagUri(it.adTagUri)
            videoComponent.prerollReason = it.reason
            if (prerollPending) {
                if (resumed) {
                    videoComponent.play()
                }
                prerollPending = false
            }
        }

        val section = originSection
        val item = feedItem

        // Only an item in a known section that allows prerolls waits for an ad; otherwise the
        // result is applied at once with the invalid_feed_item reason.
        if (section != null && item != null && item.adPreRollOk) {
            prerollPending = true
            adManager.subscribeToAppEvents()
            prerollSubscription = adManager.tryToLoadAd(section, item).observeOnMainThread().doOnNext { applyPrerollResult(it) }.subscribeWith(DisposableObserver())
        } else {
            applyPrerollResult(PrerollInfo(UsageEvent.PrerollReason.invalid_feed_item))
        }
    }

    /**
     * Submits the item-viewed event for the current item; onNewIntent calls this before the item
     * is replaced.
     */
    private fun reportItemViewed() {
        feedItem?.let {
            var timeSpent = activeTime
            if (resumeTime > 0) {
                timeSpent += System.currentTimeMillis() - resumeTime
            }
            logger.d("VideoActivity item viewed time spent: $timeSpent ")
            UsageEventFactory.submitItemViewed(it, originSection, false, 1, 1, activeTime, navFrom, null)
        }
    }
}
