/*
 * Shows a horizontal strip of page titles linked to a ViewPager, where each title is a text, image
 * or image-plus-text item, and keeps the strip's highlighting, scroll position and underline in
 * step with paging. setPager must run before setElements, because setElements reads the pager's
 * current item. setElements then builds one item per element, so indices in titles, in the
 * container's children and in the pager's pages all line up. Page scroll events reach
 * updateSelection through applyPageScroll, while setScrollProgress separately fades, scales and
 * shifts the whole strip. onLayout replays both from stored fields so the results hold once child
 * widths are known.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.viewpager.widget.ViewPager
import app.ads2.TextFitUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.lazyDimensionPixelSizeFromView
import flipboard.model.Image
import flipboard.util.ImageLoader
import java.time.LocalDate
import java.time.Month
import app.util.AgentInfoHolder
import app.util.ViewRecycler
import app.util.flerp
import app.util2.resolveThemeColor
import app.util2.setTextOrHide
import rx.DisposableObserver
import rx.bindTo
/**
 * The custom sliding title layout for gracefully handling paging.
 */
class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Height of image titles; an image title's width is this height times the image aspect ratio.
     */
    private val imageHeightLazy: Int by lazyDimensionPixelSizeFromView(R.dimen.home_carousel_sliding_image_height)
    private fun getImageHeight() = imageHeightLazy

    /**
     * Assigned only by setPager. setElements and onTitleClicked read it without checking and would
     * throw before then, while onAttachedToWindow checks isInitialized first.
     */
    private lateinit var viewPager: ViewPager
    /**
     * Right margin of every title except the last, and also the gap added to stepWidth.
     */
    private val itemSpaceMore: Int = resources.getDimensionPixelSize(R.dimen.item_space_more)
    /**
     * Left margin of the first title and start margin of the underline, and subtracted from a
     * child's left edge to get the scroll offset.
     */
    private val scrollItemBorder: Int = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
    private val background: View
    private val scrollView: View
    private val container: ViewGroup
    private val bottomLine: View
    private val underline: View

    // View recycling
    private val viewPool = ViewRecycler<Class<*>>(1, 10)
    /**
     * Kept parallel to the container's children, so entry i is the title for page i.
     */
    private val titles: MutableList<SlidingTitleItem> = ArrayList()

    /**
     * Last arguments given to updateSelection, stored so onLayout can repeat the call after
     * children are measured.
     */
    private var currentPosition = 0
    private var positionOffset = 0f
    /**
     * These three hold the fraction, fromScale and translation from the last setScrollProgress
     * call, so onLayout can replay it.
     */
    private var slideFraction = 0f
    private var slideStartValue = 0f
    private var slideEndValue = 0f

    /**
     * Next-to-last title width plus itemSpaceMore, set in onLayout; setElements zeroes it, so the
     * underline does not shift until the next layout.
     */
    private var stepWidth = 0f
    /**
     * Underline width used for the last entry and for fixed-width next entries in updateSelection.
     */
    private var lastItemWidth = 0f

    /**
     * The only title kind that setElements returns to the view pool and reuses.
     */
    private class TextTitleItem constructor(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : SlidingTitleItem(context, parent, onTitleClickListener, R.layout.sliding_title) {
        val textView: TextView
        private val primaryColor: Int
        private val tertiaryColor: Int

        override fun setSelectedAmount(amount: Float) {
            // Amount 0 gives the tertiary color and 1 the primary color; any other value, such as
            // 0.5 during a swipe, goes through blendColors with that amount as the weight.
            val newColor = if (amount == 0f)
                tertiaryColor
            else if (amount == 1f)
                primaryColor
            else
                AgentInfoHolder.blendColors(tertiaryColor, primaryColor, amount)
            textView.setTextColor(newColor)
        }

        fun setTitle(title: CharSequence) {
            textView.text = title
        }

        init {
            textView = view.findViewById(R.id.sliding_title_text_view)
            primaryColor = context.resolveThemeColor(R.attr.textPrimary)
            tertiaryColor = context.resolveThemeColor(R.attr.textTertiary)
        }
    }

    private class ImageTitleItem constructor(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : SlidingTitleItem(context, parent, onTitleClickListener, R.layout.sliding_image) {
        private val textView: TextView
        private val imageView: FLMediaView
        private val primaryColor: Int
        private val tertiaryColor: Int

        fun bind(title: CharSequence, image: Image) {
            textView.setTextOrHide(title)
            val context = view.context
            // The builder is bound to the media view below, and each emission shows the text when
            // the load view is visible and the image otherwise, so only one of them is ever shown.
            val imageLoaderConfigBuilder = ImageLoader.newBuilder(context).loadImage(image).into(imageView)

            // Show either the title text or the image, depending on the media view's state.
            imageLoaderConfigBuilder.bindTo(imageView).doOnNext { o: View? ->
                if (imageView.isLoadViewVisible()) {
                    textView.visibility = VISIBLE
                    imageView.visibility = GONE
                } else {
                    textView.visibility = GONE
                    imageView.visibility = VISIBLE
                }
            }.subscribe(DisposableObserver())
        }

        override fun setSelectedAmount(amount: Float) {
            val newColor = if (amount == 0f)
                tertiaryColor
            else if (amount == 1f)
                primaryColor
            else
                AgentInfoHolder.blendColors(tertiaryColor, primaryColor, amount)
            // The image alpha runs from 0.25 unselected to 1 selected; for example, an amount of
            // 0.5 gives 0.625.
            textView.setTextColor(newColor)
            // Fade out the image for unselected titles.
            imageView.getOrCreateImageView().alpha = 0.25f + 0.75f * amount
        }

        init {
            textView = view.findViewById(R.id.sliding_image_text_view)
            imageView = view.findViewById(R.id.sliding_image_image_view)
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            primaryColor = context.resolveThemeColor(R.attr.textPrimary)
            tertiaryColor = context.resolveThemeColor(R.attr.textTertiary)
        }
    }

    /**
     * Unlike ImageTitleItem, this item loads the image's mediumURL, and setElements gives it a
     * wrap-content width instead of one derived from the aspect ratio.
     */
    private class CompositeTitleItem constructor(context: Context, parent: ViewGroup, onTitleClickListener: OnClickListener) : SlidingTitleItem(context, parent, onTitleClickListener, R.layout.sliding_composite_image_text) {
        private val textView: TextView
        private val imageView: FLMediaView
        private val primaryColor: Int
        private val tertiaryColor: Int

        override fun setSelectedAmount(amount: Float) {
            val newColor = if (amount == 0f)
                tertiaryColor
            else if (amount == 1f)
                primaryColor
            else
                AgentInfoHolder.blendColors(tertiaryColor, primaryColor, amount)
            textView.setTextColor(newColor)
            // Fade out the image for unselected titles.
            imageView.getOrCreateImageView().alpha = 0.25f + 0.75f * amount
        }

        fun bind(title: CharSequence, image: Image) {
            textView.text = title
            val context = view.context
            val imageLoaderConfigBuilder = ImageLoader.newBuilder(context).loadUrl(image.mediumURL).into(imageView)

            // Show either the title text or the image, depending on the media view's state.
            imageLoaderConfigBuilder.bindTo(imageView).doOnNext { o: View? ->
                if (imageView.isLoadViewVisible()) {
                    textView.visibility = VISIBLE
                    imageView.visibility = GONE
                } else {
                    textView.visibility = GONE
                    imageView.visibility = VISIBLE
                }
            }.subscribe(DisposableObserver())
        }

        init {
            textView = view.findViewById(R.id.sliding_composite_text_view)
            imageView = view.findViewById(R.id.sliding_composite_image_view)
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            primaryColor = context.resolveThemeColor(R.attr.textPrimary)
            tertiaryColor = context.resolveThemeColor(R.attr.textTertiary)
        }
    }

    /**
     * Stays the empty adapter until setElements replaces it; updateSelection asks it which titles
     * are disabled or fixed-width.
     */
    private var elements: Elements = EmptySlidingTitleAdapter()
    /**
     * A single listener instance, so setPager can detach it from the previous pager.
     */
    private val pageListener = SlidingTitleLayoutPageListener(this)

    private abstract class SlidingTitleItem constructor(context: Context,
                                                       parent: ViewGroup,
                                                       onTitleClickListener: OnClickListener,
                                                       @LayoutRes layoutRes: Int) {
        // Inflated without attaching, so setElements can set its layout params and add it itself.
        // The click listener sits on this root view, which is what onTitleClicked compares against
        // the container's children.
        val view: View = LayoutInflater.from(context).inflate(layoutRes, parent, false).apply { setOnClickListener(onTitleClickListener) }
        abstract fun setSelectedAmount(amount: Float)
    }

    /**
     * Position must be within titles, otherwise the list lookup throws.
     */
    fun getTitleView(position: Int): View {
        return titles[position].view
    }

    /**
     * @param fraction scroll position between 0 and 1
     * @param fromScale scale the title strip reaches when fraction is 1
     * @param translation how many pixels to move the title strip to the right
     */
    fun setScrollProgress(fraction: Float, fromScale: Float, translation: Float) {
        slideFraction = fraction
        slideStartValue = fromScale
        slideEndValue = translation
        // At a fraction of exactly 0 the translation is 0; a negative fraction shifts the strip
        // right by that share of its width.
        if (fraction <= 0f) {
            // Not scrolling
            background.alpha = 1f
            bottomLine.alpha = 1f
            scrollView.scaleX = 1f
            scrollView.scaleY = 1f
            scrollView.translationX = -fraction * scrollView.width
            scrollView.visibility = VISIBLE
            underline.translationX = 0f
        } else if (fraction <= 1f && fraction > 0f) {
            // Scrolling
            if (fraction <= 0.5f) {
                // The value falls linearly to reach 0 at the midpoint; for example, a fraction of
                // 0.25 gives an alpha of 0.5.
                val amount = (0.5f - fraction) / 0.5f
                background.alpha = amount
                bottomLine.alpha = amount
            } else if (background.alpha != 0f || bottomLine.alpha != 0f) {
                // Past the midpoint both stay at 0, and the check above skips repeat writes once
                // they are there.
                background.alpha = 0f
                bottomLine.alpha = 0f
            }
            val scale = flerp(fraction, 1f, fromScale)
            // A left pivot keeps the strip's left edge in place while it scales.
            scrollView.pivotX = 0f
            scrollView.scaleX = scale
            scrollView.scaleY = scale
            scrollView.translationX = translation * fraction
            // INVISIBLE keeps the strip's space in the layout while hiding it once the slide is
            // essentially complete.
            scrollView.visibility = if (fraction >= .999f) INVISIBLE else VISIBLE

            // For example, a fraction of 0.5 with a stepWidth of 200 moves the underline 100 px
            // left.
            underline.translationX = -fraction * stepWidth
        }
    }

    /**
     * Throws if called while titles is empty.
     */
    val currentSelected: View
        get() = titles[currentPosition].view

    init {
        LayoutInflater.from(context).inflate(R.layout.sliding_title_strip, this)
        background = findViewById(R.id.sliding_title_strip_background)
        scrollView = findViewById(R.id.sliding_title_strip_scroll_view)
        container = findViewById(R.id.sliding_title_strip_container)
        bottomLine = findViewById(R.id.sliding_title_strip_bottom_line)
        underline = findViewById(R.id.sliding_title_strip_underline)
        underline.setBackgroundResource(if (LocalDate.now().month == Month.JUNE) R.drawable.rainbow_underline else R.color.brand_red)
        // The start margin equals the first title's left margin so the underline begins under it.
        // pivotX 0 makes the scaleX set in updateSelection stretch it to the right.
        val underlineLayoutParams = underline.layoutParams as MarginLayoutParams
        underlineLayoutParams.marginStart = scrollItemBorder
        underline.layoutParams = underlineLayoutParams
        underline.pivotX = 0f
    }

    /**
     * When the view is reattached, the selection re-syncs to the pager's page with no offset.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::viewPager.isInitialized) {
            updateSelection(viewPager.currentItem, 0f)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The step between titles is the next-to-last title's width plus the item spacing.
        val nextToLastTitle = container.getChildAt(container.childCount - 2)
        if (nextToLastTitle != null) {
            lastItemWidth = nextToLastTitle.width.toFloat()
            stepWidth = lastItemWidth + itemSpaceMore
        }
        // Reapplied on every layout because updateSelection and setScrollProgress depend on child
        // positions and widths.
        updateSelection(currentPosition, positionOffset)
        setScrollProgress(slideFraction, slideStartValue, slideEndValue)
    }

    fun setElements(elements: Elements) {
        container.removeAllViews()
        // Only text items go back to the pool; image and composite items are discarded and rebuilt
        // on every call.
        for (columnView in titles) {
            if (columnView is TextTitleItem) {
                viewPool.recycle(columnView.javaClass, columnView)
            }
        }
        titles.clear()
        stepWidth = 0f
        // Requires setPager to have been called, since viewPager is lateinit.
        val currentItem = viewPager.currentItem
        // Maximum title width is the screen width minus the left border, for example 1080 − 32 =
        // 1048 px.
        val titleTextSizeMaxPixels = AgentInfoHolder.getScreenWidth() - scrollItemBorder
        val count = elements.getCount()
        for (i in 0 until count) {
            val title = elements.getTitle(i)
            val image = elements.getImage(i)
            val secondaryImage = elements.getSecondaryImage(i)
            var columnView: SlidingTitleItem
            var width: Int
            if (image != null) {
                columnView = ImageTitleItem(context, container, titleClickListener)
                columnView.bind(title, image)
                // For example, an image height of 48 px with an aspect ratio of 2 gives a width of
                // 96 px.
                width = (getImageHeight() * image.aspectRatio()).toInt()
            } else if (secondaryImage != null) {
                columnView = CompositeTitleItem(context, container, titleClickListener)
                columnView.bind(title, secondaryImage)
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                // Reuses a pooled text item when one exists, and setTitle then overwrites its old
                // text.
                columnView = viewPool.obtain(TextTitleItem::class.java, TextTitleItem::class.java) ?: TextTitleItem(context, container, titleClickListener)
                (columnView as TextTitleItem).setTitle(title)
                // The full maximum width is used only when the title's measured text fits in it
                // and the element is fixed-width; otherwise the title wraps its content.
                width = if (TextFitUtils.measureTextWidth(columnView.textView, title) <= titleTextSizeMaxPixels && elements.isFixedWidth(i)) {
                    titleTextSizeMaxPixels
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            val childLayoutParams = columnView.view.layoutParams as MarginLayoutParams
            childLayoutParams.width = width
            // Only the first title gets the left border, and every title except the last gets
            // spacing on its right.
            childLayoutParams.leftMargin = if (i == 0) scrollItemBorder else 0
            childLayoutParams.rightMargin = if (i == count - 1) 0 else itemSpaceMore
            columnView.view.layoutParams = childLayoutParams
            // The pager's current page starts fully selected and the rest start unselected, before
            // any scroll events arrive.
            val selectionAmount = if (i == currentItem) 1f else 0f
            columnView.setSelectedAmount(selectionAmount)
            container.addView(columnView.view)
            titles.add(columnView)
        }
        // Stored only after the views are built; stepWidth stays 0 until the next onLayout.
        this.elements = elements
    }

    fun setPager(pager: ViewPager) {
        // Detaches from the previous pager so two pagers never drive this strip at once.
        if (::viewPager.isInitialized) {
            viewPager.removeOnPageChangeListener(pageListener)
        }
        pager.addOnPageChangeListener(pageListener)
        this.viewPager = pager
    }

    private fun updateSelection(position: Int, positionOffset: Float) {
        this.currentPosition = position
        this.positionOffset = positionOffset
        val count = container.childCount
        // Returns early when there are no titles or the position is out of range, but only after
        // storing the arguments so a later layout can retry.
        if (count == 0 || position < 0 || position >= count) {
            return
        }
        val view = container.getChildAt(position)
        // scrollX will be zero for the first view
        var scroll: Int = view.left - scrollItemBorder
        val next = position + 1
        val viewWidth: Float = view.width.toFloat()
        var nextWidth: Float = viewWidth
        if (next < count) {
            val viewNext = container.getChildAt(next)
            val scrollNext = viewNext.left - scrollItemBorder
            // Scroll and width both move between this child and the next by positionOffset as the
            // page swipes.
            scroll = flerp(positionOffset, scroll.toFloat(), scrollNext.toFloat()).toInt()
            if (elements.isFixedWidth(next)) {
                // Fixed width titles keep the underline at the last item's width.
                nextWidth = lastItemWidth
            } else {
                nextWidth = flerp(positionOffset, viewWidth, viewNext.width.toFloat())
            }
        } else {
            // This is the last entry.
            nextWidth = lastItemWidth
        }
        scrollView.scrollTo(scroll, 0)
        underline.apply {
            val width = measuredWidth
            // For example, a nextWidth of 120 with a measured width of 60 gives a scaleX of 2; a
            // zero measured width falls back to 1 to avoid dividing by zero.
            scaleX = if (width == 0) 1f else nextWidth / width
        }
        var i = 0
        for (title in titles) {
            var amount = 0f
            // Disabled titles keep an amount of 0 even when they are the current page.
            if (elements.isDisabled(i)) {
                // Disabled titles stay unselected.
            } else if (i == position) {
                // For example, position 2 with an offset of 0.3 gives title 2 an amount of 0.7 and
                // title 3 an amount of 0.3, and all others 0.
                amount = 1f - positionOffset
            } else if (i == next) {
                amount = positionOffset
            }
            title.setSelectedAmount(amount)
            i++
        }
    }

    /**
     * Initialized in declaration order after the init block; only setElements reads it, after
     * construction.
     */
    private val titleClickListener = OnClickListener { view -> onTitleClicked(view) }

    /**
     * Finds the clicked title by matching it against the container's children, then pages to that
     * index unless it is already current.
     */
    private fun onTitleClicked(view: View) {
        for (i in 0 until container.childCount) {
            if (view == container.getChildAt(i)) {
                val pager = viewPager
                if (pager.currentItem != i) {
                    pager.setCurrentItem(i)
                }
                break
            }
        }
    }

    /**
     * Positions run from 0 until count, and setElements and updateSelection query them with the
     * same indices as the pager's pages.
     */
    interface Elements {
        fun getCount(): Int
        fun getImage(position: Int): Image?
        fun getSecondaryImage(position: Int): Image?
        fun getTitle(position: Int): CharSequence
        fun isDisabled(position: Int): Boolean
        fun isFixedWidth(position: Int): Boolean
    }

    /**
     * Static entry points that let the page listener reach the private updateSelection method and
     * the container.
     */
    companion object {
        // Used by SlidingTitleLayoutPageListener
        @JvmStatic
        fun applyPageScroll(layout: SlidingTitleLayout, position: Int, positionOffset: Float) {
            // Receives the page scroll events passed on by SlidingTitleLayoutPageListener.
            layout.updateSelection(position, positionOffset)
        }

        @JvmStatic
        fun getContainer(layout: SlidingTitleLayout): ViewGroup {
            // Exposes the container holding one child per title, in page order.
            return layout.container
        }
    }
}
