/*
 * Shows a feed item as a full-width video card with a title, publisher attribution, bottom action
 * bar and a preview image. bind fills these in, chooses between an autoplaying video with a
 * spinner and a static preview with a play button, and points the video at the item's clip URL.
 * onMeasure sizes the video from the item's aspect ratio within the height left after the scroll
 * offset and action bar, then keeps the title and attribution only while they still fit. onLayout
 * stacks these pieces in a vertically centred block above the action bar, and
 * setCarouselPageActive plays or pauses the video. bind must run before setActive or onMeasure,
 * because both read the lateinit item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.util2.getColorById
import app.util2.setTextOrHide

import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginLayout
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

import rx.ObserverAdapter
import io.reactivex.rxjava3.disposables.Disposable

import app.ads2.VideoSourceResolver
import app.ads2.logException

import tracking.TrackableView

class AutoplayVideoItemView(context: Context) : MarginLayout(context), CarouselPage, ItemView, TrackableView {

    private val itemSpace by bindDimen(R.dimen.item_space)

    /**
     * Vertical offset supplied by setTopOffset; onMeasure counts it as used height, and onLayout
     * shifts the content down by it.
     */
    private var scrollOffset: Int = 0

    private val videoView by bindView<FLFlippableVideoView>(R.id.autoplay_video_view)
    private val titleTextView by bindView<TextView>(R.id.autoplay_video_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(R.id.autoplay_video_publisher)
    private val previewImageView by bindView<FLMediaView>(R.id.autoplay_video_image)
    private val progressBar by bindView<ProgressBar>(R.id.autoplay_progress_bar)
    private val playButton by bindView<ImageView>(R.id.autoplay_play_button)
    private val itemActionBar by bindView<ItemActionBar>(R.id.autoplay_video_action_bar)

    /**
     * Read afresh on every access, so it is false whenever the resolver reports tracking as not
     * allowed, even if the field is true; bind and setCarouselPageActive each read it several
     * times.
     */
    var allowAutoPlay: Boolean = true
        get() = field && VideoSourceResolver.isTrackingAllowed()

    private lateinit var item: FeedItem

    override fun getItem(): FeedItem = item
    private lateinit var section: Section

    var sectionViewUsageTracker: SectionTracker? = null

    /**
     * Subscription to the video's state stream from the latest bind, kept so the next bind can
     * dispose it before subscribing again.
     */
    private var videoStateSubscription: Disposable? = null

    /**
     * Only stores the offset and does not request layout, so the new value takes effect at the
     * next measure and layout pass.
     */
    override fun setTopOffset(scrollOffset: Int): Boolean {
        this.scrollOffset = scrollOffset
        return true
    }

    /**
     * Turns autoplay on for items outside a storyboard group when allowed, but never turns it off;
     * the active flag itself is returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        val parentGroup = item.parentGroup
        if (parentGroup == null || !parentGroup.isStoryBoard) {
            if (allowAutoPlay) {
                videoView.setAutoPlay(true)
            }
        }
        return active
    }

    override fun isFullWidth(): Boolean = true

    override fun getView(): AutoplayVideoItemView = this

    init {
        // Inflating first gives the bindView lookups their child views, so playButton can be
        // reached on the next line.
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        playButton.setOnClickListener { view -> onPlayButtonClicked(view) }
    }

    /**
     * Forwards the tap to this view's own click handling, so the play button acts like a tap
     * anywhere on the card.
     */
    private fun onPlayButtonClicked(view: View) {
        performClick()
    }

    override fun bind(sourceSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val context = context

        // Tablets get item_space padding on every side; on other devices the padding is left as it
        // was.
        if (FlipboardManager.instance.isTablet) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }

        setBackgroundColor(Color.BLACK)

        titleTextView.setTextOrHide(item.getTitle())

        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item, this)
        itemActionBar.setInverted(true)

        val image = item.availableImage
        // The gray background shows until the image loads, and stays when the item has no image.
        previewImageView.setBackgroundColor(getColorById(context, R.color.gray_dark))
        if (image != null) {
            ImageLoader.with(context).placeholder(R.color.gray_dark).load(image).into(previewImageView)
        }

        // Exactly one pair is shown: video with spinner when autoplay is allowed, otherwise
        // preview image with play button.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            // The clip URL wins when present; otherwise the H.264 URL is used.
            videoView.setVideoUrl(if (item.videoClipURL != null) item.videoClipURL else item.h264URL)
        }
        videoView.setMuted(false)
        // Disposing the old subscription keeps rebinding from leaving earlier observers attached
        // to the same video view.
        videoStateSubscription?.dispose()
        videoStateSubscription = videoView.videoStateObservable.subscribeWith(object : ObserverAdapter<FLFlippableVideoView.VideoStateMessage>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateMessage) {
                when (videoStateMessage.state) {
                    // Settled states hide the spinner and loading states show it; an error is only
                    // logged, leaving the spinner as it was.
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.VideoState.Preparing, FLFlippableVideoView.VideoState.Buffering -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.VideoState.Error -> logException(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val vis = MarginLayout
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val viewWidth = r - l - paddingRight
        val viewHeight = b - t - paddingBottom

        val vpTop = paddingTop + scrollOffset
        var vpHeight = viewHeight - vpTop

        val actionBarTop = vis.layoutAtBottom(itemActionBar, viewHeight, paddingLeft, viewWidth, Gravity.CENTER)
        // Whatever layoutAtBottom returns for the action bar is taken off the height available for
        // the centred block.
        vpHeight -= actionBarTop

        val videoHeight = Math.max(vis.outerHeight(videoView), vis.outerHeight(previewImageView))

        // Centres video, maximum title height and attribution as one block; e.g. vpTop 0, vpHeight
        // 1000, video 500, title 100 and attribution 60 give 0 + 500 - 660 / 2 = 170.
        val videoTop = vpTop + vpHeight / 2 - (videoHeight + titleTextView.maxHeight + vis.outerHeight(publisherAttributionView)) / 2

        vis.layoutAtTop(previewImageView, videoTop, paddingLeft, viewWidth, Gravity.CENTER)
        // Preview and video share the same top, so whichever is visible fills the same slot.
        vis.layoutAtTop(videoView, videoTop, paddingLeft, viewWidth, Gravity.CENTER)

        val progressBarTop = videoTop + videoHeight
        // Spinner and play button are both centred over the video area, from videoTop to the
        // video's bottom.
        vis.layoutCentered(progressBar, paddingLeft, videoTop, viewWidth, progressBarTop)
        vis.layoutCentered(playButton, paddingLeft, videoTop, viewWidth, progressBarTop)

        val titleTop = progressBarTop + vis.layoutAtTop(titleTextView, progressBarTop, paddingLeft, viewWidth, Gravity.START)
        vis.layoutAtTop(publisherAttributionView, titleTop, paddingLeft, viewWidth, Gravity.START)
    }

    override fun onMeasure(width: Int, height: Int) {
        val viewWidth = View.MeasureSpec.getSize(width) - paddingLeft - paddingRight
        val totalHeight = View.MeasureSpec.getSize(height)
        val viewHeight = totalHeight - paddingTop - paddingBottom
        // Starts at the scroll offset so that offset, like the action bar below, reduces the
        // height left for the video.
        var vertOffset = scrollOffset
        val vis = MarginLayout

        measureView(progressBar, width, height)
        measureView(playButton, width, height)
        measureView(itemActionBar, width, height)

        vertOffset += vis.outerHeight(itemActionBar)

        // Fall back to 16:9 when the item has no size
        val aspectRatio: Double = if (item.getWidth() != 0) {
            if (item.getHeight() != 0) {
                item.getWidth().toDouble() / item.getHeight().toDouble()
            } else 16.0 / 9.0
        } else 16.0 / 9.0

        var videoWidth = viewWidth
        // Compute the video height
        var videoHeight = (viewWidth / aspectRatio).toInt()
        val previewWidth: Int
        val previewHeight: Int

        val vpHeight = viewHeight - vertOffset
        // E.g. width 1080 at 16:9 wants 607 px; if only 500 px remain, height becomes 500 and
        // width 500 * 16 / 9 = 888, keeping the ratio.
        if (videoHeight > vpHeight) {
            videoHeight = vpHeight
            // Compute the video width
            videoWidth = (vpHeight * aspectRatio).toInt()
        }

        // The preview always gets exactly the video's size, so swapping between them does not
        // shift the layout.
        previewHeight = videoHeight
        previewWidth = videoWidth

        measureView(videoView, View.MeasureSpec.makeMeasureSpec(videoWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(videoHeight, View.MeasureSpec.EXACTLY))
        measureView(previewImageView, View.MeasureSpec.makeMeasureSpec(previewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(previewHeight, View.MeasureSpec.EXACTLY))

        vertOffset += videoHeight

        // Reset on each pass so that a pass which hid them does not keep them hidden once more
        // room is available.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE

        // Title and attribution are added in order, and each is measured only after everything
        // before it has fit within viewHeight.
        if (vertOffset < viewHeight) {
            measureView(titleTextView, width, height)
            vertOffset += vis.outerHeight(titleTextView)
            if (vertOffset > viewHeight) {
                // Make both go away
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureView(publisherAttributionView, width, height)
                vertOffset += vis.outerHeight(publisherAttributionView)
                if (vertOffset > viewHeight) {
                    // Don't show attribution
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }
        super.onMeasure(width, height)
    }

    override fun setCarouselPageActive(active: Boolean) {
        // The page-active state is always forwarded, but autoplay, play and pause are touched only
        // when autoplay is allowed, so a disallowed video is not paused here either.
        videoView.setPageActive(active)

        // Only allow auto play if allowed
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }
}
