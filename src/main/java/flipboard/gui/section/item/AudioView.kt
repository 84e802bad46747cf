/*
 * Shows a playable feed item as a full-width dark card with a title, an optional duration, a host
 * subtitle with a service icon, an action bar and a play/pause overlay. bind() fills every view
 * and must run before getItem() or any click, because item is lateinit. The item image loads into
 * the media view. Its drawable is then redrawn into a bitmap, blurred and darkened on the
 * computation thread, and set as the view background on the main thread. A playback state listener
 * is added on attach and removed on detach, and it swaps the overlay icon.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeCompat
import app.ads2.ActionTracker
import app.ads2.DurationFormatter
import app.feed.PlayableItem
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import kotlinx.coroutines.launch
import media.playback.MediaPlaybackBridge
import app.util.observeOnComputation
import app.util.observeOnMainThread
import rx.DisposableObserver
import reactive.Optional
import rx.bindTo
import app.util2.getColorById
import app.util2.AndroidUtils.setTintColor
import androidx.lifecycle.lifecycleScope

internal class AudioView(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), FeedItemView {
    private val titleView: TextView by bindView(R.id.item_title)
    private val durationView: TextView by bindView(R.id.item_duration)
    private val subtitleView: TextView by bindView(R.id.item_subtitle)
    private val serviceIconView: ImageView by bindView(R.id.item_service_icon)
    private val imageView: FLMediaView by bindView(R.id.item_image)
    private val itemActionBar: ItemActionBar by bindView(R.id.item_action_bar)
    private val playOverlay: ImageView by bindView(R.id.item_play_overlay)

    /**
     * Set only in bind(). Reading it through getItem() before bind() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    /**
     * Stays null when toValidItem does not give a PlayableItem. In that case overlay clicks do
     * nothing.
     */
    private var validItem: PlayableItem<FeedItem>? = null

    /**
     * Each click launches a coroutine in the activity's lifecycleScope, so it is cancelled with
     * that lifecycle. If the bridge reports this item as current, the click pauses it; otherwise
     * it plays the item in the given section. Repeated taps therefore toggle playback.
     */
    private fun bindPlayButton(section: Section) {
        playOverlay.setOnClickListener { v ->
            validItem?.let {
                ActionTracker.activityOf(this).lifecycleScope.launch {
                    val bridge = MediaPlaybackBridge.getOrCreate(this@AudioView.context)
                    if (bridge.isCurrentItem(it)) {
                        bridge.pause()
                    } else {
                        bridge.play(it, section)
                    }
                }
            }
        }
    }

    /**
     * The pause icon shows only when the reported URI equals this item's id and playback is
     * active. For example, when another item is playing, or this one is paused, the play icon is
     * shown.
     */
    private fun onPlaybackStateChanged(currentUri: String?, isPlaying: Boolean) {
        val isCurrentItem = validItem?.id == currentUri
        playOverlay.setImageResource(
            if (isCurrentItem && isPlaying) {
                R.drawable.audio_pause_button_inverted
            } else {
                R.drawable.audio_play_button_inverted
            }
        )
    }

    override fun setTopOffset(top: Int): Boolean = false

    override fun getItem(): FeedItem = item

    override fun getView(): AudioView = this

    override fun bind(container: Section?, section: Section, item: FeedItem) {
        this.item = item
        // The safe cast yields null instead of throwing when the converted item is not playable.
        validItem = item.toValidItem(false) as? PlayableItem<FeedItem>
        titleView.text = item.title
        // Only a positive duration is formatted. Zero or a negative value gives null, which hides
        // the duration view.
        val duration = item.duration.takeIf { it > 0 }?.let { DurationFormatter.format(it) }
        durationView.apply {
            text = duration
            visibility = if (duration != null) VISIBLE else GONE
        }
        // Black is the fallback background until the blurred image replaces it.
        setBackgroundColor(context.getColorById(R.color.true_black))

        // Blur the image if it's available
        item.availableImage?.let { availableImage ->
            ImageLoader.forContext(context).load(availableImage).observeInto(imageView.getOrCreateImageView())
                .observeOnComputation()
                .map {
                    // Reads the drawable the loader placed in the media view. If there is none,
                    // the stream emits an empty Optional instead of a blurred drawable.
                    val blurredDrawable: BitmapDrawable? = with(imageView.getDrawable() ?: return@map Optional<BitmapDrawable>(null)) {
                        // The bitmap matches the drawable's intrinsic size, so the blur works on
                        // the full image rather than the view's bounds.
                        val bitmap: Bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
                        draw(Canvas(bitmap))
                        // The blur receives 250 and may return null, in which case the Optional
                        // carries null. A non-null result is tinted with
                        // image_foreground_darkening using the DARKEN blend mode.
                        SectionTextHelper.blur(this@AudioView.context, bitmap, 250)
                            ?.let { blurredBitmap -> BitmapDrawable(resources, blurredBitmap) }
                            ?.also { drawable ->
                                drawable.setTintColor(
                                    context.getColorById(R.color.image_foreground_darkening),
                                    BlendModeCompat.DARKEN
                                )
                            }
                    }
                    // Wrapping in Optional lets a missing result travel through the stream as a
                    // value.
                    Optional(blurredDrawable)
                }
                .observeOnMainThread()
                .bindTo(this)
                .doOnNext { background = it.get() }
                .subscribe(DisposableObserver())
        }

        // The subtitle appears only when a host name exists; otherwise the service icon's
        // visibility is left as it was.
        val hostName = SectionTextHelper.getHostName(item)
        if (hostName != null) {
            subtitleView.text = hostName
            subtitleView.visibility = VISIBLE
            // The service is looked up by the item's source domain. Its icon is shown only when
            // the service id is "soundcloud".
            val service = FlipboardManager.instance.getConfigServiceByDomain(item.sourceDomain)
            // check for Soundcloud
            if (service != null && service.id == "soundcloud") {
                serviceIconView.visibility = VISIBLE
                ImageLoader.forContext(context).loadUrl(service.icon).into(serviceIconView)
            } else {
                serviceIconView.visibility = GONE
            }
        } else {
            subtitleView.visibility = GONE
        }

        itemActionBar.setInverted(true)
        // The action bar is inverted first, then bound with this view as its host.
        itemActionBar.bind(section, item, this)
        // Called last in bind(). The click handler reads validItem when the tap happens, so it
        // always uses the latest bound item.
        bindPlayButton(section)
    }

    override fun isFullWidth(): Boolean = true

    /**
     * The listener lives only while the view is in the window, which matches the removal in
     * onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MediaPlaybackBridge.getOrCreate(context).addPlaybackStateListener(
            onPlaybackStateChanged = this::onPlaybackStateChanged
        )
    }

    override fun onDetachedFromWindow() {
        MediaPlaybackBridge.getOrCreate(context).removePlaybackStateListener(this::onPlaybackStateChanged)
        super.onDetachedFromWindow()
    }

    /**
     * When true on a non-tablet, the view gets top padding equal to the action bar height;
     * otherwise the top padding is 0. Every assignment also resets the left, right and bottom
     * padding to 0.
     */
    var fullBleedIntoHeader: Boolean = false
        set(fullBleedForToolbar) {
            field = fullBleedForToolbar
            setPadding(
                0,
                if (fullBleedForToolbar && FlipboardManager.instance.isNotTablet) {
                    resources.getDimensionPixelSize(R.dimen.action_bar_height)
                } else {
                    0
                },
                0,
                0
            )
        }
}
