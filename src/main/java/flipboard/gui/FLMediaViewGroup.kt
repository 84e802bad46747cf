/*
 * Arranges up to four media items as FLMediaView children in fixed grid layouts whose slots are
 * fractions of the group's size. setImages turns model images into MediaItem values for setItems,
 * which chooses how many to show and which layout fits, then creates, binds and adds one child per
 * item. onMeasure sizes each child to its slot, minus half the margin on each inner edge. onLayout
 * places each child at its slot origin plus that half margin, which leaves a full margin between
 * neighbours. items, mediaViews and layout are read by the same index.
 */
package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.util2.AndroidUtils
import flipboard.gui.CarouselPage
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.model.Image
import flipboard.model.toValidImage
import flipboard.util.ImageLoader
import viewutil.ViewUtils

/**
 * A layout that can contain one to four media items.
 */
class FLMediaViewGroup(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs), CarouselPage {
    private var active = false
    /**
     * Parallel lists: item i is shown by mediaViews[i] and placed in layout slot i.
     */
    private val items = mutableListOf<MediaItem>()
    private val mediaViews = mutableListOf<FLMediaView>()
    private val margin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
    /**
     * One placeholder instance shared by every image bound in this group.
     */
    private val placeholderDrawable = AndroidUtils.getDrawableOrThrow(context, R.color.lightgray_background)

    /**
     * One slot per shown item, in fractions of width and height; it points at one of the shared
     * companion arrays.
     */
    private var layout = arrayOf<RectF>()

    /** Drawn over each of the media (e.g. a darkening under text laid on top); null for none. */
    var mediaViewGroupForeground: Drawable? = null
        /**
         * Explicit JVM name, because the default setMediaViewGroupForeground would clash with the
         * function of that name. Only children that exist at assignment receive the drawable;
         * setItems gives new children the selector foreground instead.
         */
        @JvmName("assignMediaViewGroupForeground")
        set(value) {
            field = value
            setMediaViewGroupForeground(value)
        }

    /**
     * For a valid image, passes the original size so a lone child can keep its aspect ratio,
     * copies the active flag and starts loading. A noCrop image is fitted centred, and the
     * placeholder is used only when the image has no dominant colours. A drawable item is set
     * directly and does not set a media size.
     */
    private fun bindItem(view: FLMediaView, item: MediaItem) {
        if (item is MediaItem.ValidImageItem) {
            val itemImage = item.validImage
            if (itemImage.noCrop) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            view.setMediaSize(itemImage.originalWidth, itemImage.originalHeight)
            ViewUtils.setActive(view, active)
            val loader = ImageLoader.with(view.context).load(itemImage)
            if (itemImage.dominantColors.isEmpty()) {
                loader.placeholder(placeholderDrawable)
            }
            if (itemImage.noCrop) {
                loader.fit()
            }
            loader.into(view)
        } else if (item is MediaItem.DrawableItem) {
            view.setDrawable(item.drawable)
        }
    }

    fun setItems(images: List<MediaItem>, listener: View.OnClickListener?, longListener: View.OnLongClickListener?) {
        // A single item replacing a single existing child reuses that view after reset instead of
        // rebuilding.
        if (images.size == 1 && mediaViews.size == 1) {
            val mediaView = mediaViews.first()
            mediaView.reset()
            bindItem(mediaView, images.first())
        } else {
            removeAllViews()
            mediaViews.clear()
            items.clear()
            if (!images.isEmpty()) {
                // One or two items show only the first, and three or more show up to four.
                // Example: 2 gives 1 with singleLayout, 3 gives a split layout, 7 gives 4 with
                // quadLayout.
                val count = when (images.size) {
                    1, 2 -> 1
                    else -> images.size.coerceAtMost(4)
                }
                items.addAll(images.subList(0, count))
                layout = when (count) {
                    1 -> singleLayout
                    3 -> {
                        val item = items[0]
                        // A wide first item takes the full-width top half; otherwise it takes the
                        // full-height left half.
                        if (item.isWide) topSplitLayout else leftSplitLayout
                    }
                    else -> quadLayout
                }
            }
            for (i in 0 until items.size) {
                val view = FLMediaView(context)
                view.setForeground(AndroidUtils.getDrawableOrThrow(context, R.drawable.rich_item_white_selector))
                if (listener != null) {
                    view.setOnClickListener(listener)
                }
                if (longListener != null) {
                    view.setOnLongClickListener(longListener)
                }
                addView(view)
                mediaViews.add(view)
                bindItem(view, items[i])
            }
        }
    }

    fun setImages(images: List<Image>, listener: View.OnClickListener?, longListener: View.OnLongClickListener?) {
        val messagingImages = mutableListOf<MediaItem>()
        // An image's own drawable wins. Otherwise the image is converted, and images that fail to
        // convert are dropped, which can change the count and so the layout.
        for (image in images) {
            val drawable = image.drawable
            if (drawable != null) {
                messagingImages.add(MediaItem.DrawableItem(drawable))
            } else {
                val validData = toValidImage(image)
                if (validData != null) {
                    messagingImages.add(MediaItem.ValidImageItem(validData))
                }
            }
        }
        setItems(messagingImages, listener, longListener)
    }

    override fun setActive(active: Boolean): Boolean {
        this.active = active
        for (mediaView in mediaViews) {
            ViewUtils.setActive(mediaView, active)
        }
        return active
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val margin = margin / 2
        for (i in 0 until items.size) {
            val slot = layout[i]
            // Example: width 1000 and margin 8 give a half margin of 4. A slot starting at 0.5
            // begins at 504, while a slot at 0 sits flush with the edge.
            val left = if (slot.left == 0.0f) 0 else (width * slot.left + margin).toInt()
            val top = if (slot.top == 0.0f) 0 else (height * slot.top + margin).toInt()
            val mediaView = mediaViews[i]
            mediaView.layout(left, top, left + mediaView.measuredWidth, top + mediaView.measuredHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        if (mediaViews.size == 1) {
            // A single media view is measured with the group's own specs.
            val mediaView = mediaViews[0]
            mediaView.measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(mediaView.measuredWidth, mediaView.measuredHeight)
        } else {
            // Layout multiple media items on a grid.
            val margin = margin / 2
            for (i in 0 until mediaViews.size) {
                val slot = layout[i]
                // Example: width 1000 and half margin 4. Slots 0–0.5 and 0.5–1 are each 496 wide,
                // and with onLayout starting the second at 504, the gap between them is 8.
                var width = slot.width() * maxWidth
                if (slot.left != 0.0f) width -= margin
                if (slot.right != 1.0f) width -= margin
                var height = slot.height() * maxHeight
                if (slot.top != 0.0f) height -= margin
                if (slot.bottom != 1.0f) height -= margin
                mediaViews[i].measure(
                        View.MeasureSpec.makeMeasureSpec(width.toInt(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height.toInt(), View.MeasureSpec.EXACTLY))
            }
            // The group takes the full sizes of both specs, whatever their modes.
            setMeasuredDimension(maxWidth, maxHeight)
        }
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        for (flMediaView in mediaViews) {
            flMediaView.setForeground(drawable)
        }
    }

    /**
     * A media item shown in the group: a valid image or a drawable.
     */
    sealed class MediaItem {
        /** Indicates if the item is wide.  */
        abstract val isWide: Boolean

        /** A valid media image.  */
        class ValidImageItem(val validImage: ValidImage) : MediaItem() {
            override val isWide: Boolean
                get() = validImage.isWide
        }

        /** A static drawable.  */
        class DrawableItem(val drawable: Drawable) : MediaItem() {
            /**
             * Float division. Wide means a ratio of at least 1.6, so 320x200 is wide and 300x200
             * is not.
             */
            override val isWide: Boolean
                get() = 1f * drawable.intrinsicWidth / drawable.intrinsicHeight >= 1.6f
        }
    }

    companion object {
        /**
         * Each RectF holds left, top, right and bottom as fractions; these arrays are shared by
         * every group and are not modified here.
         */
        private val singleLayout = arrayOf(RectF(0f, 0f, 1f, 1f))
        /**
         * Tall left half plus two stacked right quarters.
         */
        private val leftSplitLayout = arrayOf(
                RectF(0f, 0f, 0.5f, 1f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0.5f, 0.5f, 1f, 1f))
        /**
         * Wide top half plus two side-by-side bottom quarters.
         */
        private val topSplitLayout = arrayOf(
                RectF(0f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f))
        private val quadLayout = arrayOf(
                RectF(0f, 0f, 0.5f, 0.5f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f))
    }
}
