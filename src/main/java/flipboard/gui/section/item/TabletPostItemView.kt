/*
 * Shows one feed item as a tablet card with a title, an excerpt, an optional image with its
 * caption, an attribution row and flip and overflow buttons. bind copies the item's text, images
 * and actions into the inflated child views. onMeasure then sets the title size and picks an
 * ImageLayout from the free space and the image's shape, and measures each child for that
 * arrangement. onLayout places the children by reading the imageLayout that the last measure pass
 * stored, so it depends on onMeasure running first. bind has to store feedItem before the first
 * measure, because onMeasure reads the image through getItem().
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginLayout
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.ActionBarState
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionItemRequest
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SectionTextHelper
import flipboard.gui.setMargins
import flipboard.model.FeedItem
import flipboard.service.Section
import app.util2.getDrawableById
import app.util2.resolveThemeColor
import app.util2.setTextOrHide
import util.applyColors
import app.ads2.findActivity
import util.layoutDirectionOf

class TabletPostItemView(context: Context) : MarginLayout(context), ItemView {

    private val excerptTextView: FLStaticTextView by bindView(R.id.item_post_tablet_excerpt)
    private val imageView: FLMediaViewGroup by bindView(R.id.item_post_tablet_image)
    private val imageAttributionTextView: TextView by bindView(R.id.item_post_tablet_image_attribution)
    private val titleTextView: TextView by bindView(R.id.item_post_tablet_title)
    private val buttonsContainerView: ViewGroup by bindView(R.id.item_post_tablet_buttons_container)
    private val flipButton: FLChameleonImageView by bindView(R.id.item_post_tablet_flip_button)
    private val overflowButton: FLChameleonImageView by bindView(R.id.item_post_tablet_overflow_button)
    private val attributionView: AttributionTablet by bindView(R.id.item_post_tablet_attribution)

    private val gap: Int by bindDimen(R.dimen.item_space_mini)
    private val colorTitleInverted: Int by bindColor(R.color.white)
    /**
     * Resolved once from the theme when the view is built; FULL_BLEED swaps it for white, and
     * every other layout sets this colour back.
     */
    private val colorTitle: Int = resolveThemeColor(context, R.attr.textPrimary)

    /**
     * Inflating into this view attaches the children before the bindView delegates look them up by
     * id.
     */
    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_post_tablet, this)

        val padding = context.resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, padding, padding, padding)
        // FULL_BLEED layouts put the image at 0,0, inside the padding, and with clipping to
        // padding turned off Android still draws that strip.
        clipToPadding = false
    }

    /**
     * When true the card asks to span the full width through isFullWidth, and onMeasure picks one
     * of the two full-bleed layouts if there is a usable image.
     */
    var mustFullBleed: Boolean = false

    /**
     * Only matters when mustFullBleed is set; it chooses FULL_BLEED_ONE_UP over FULL_BLEED.
     */
    var oneUp: Boolean = false

    /**
     * Written by onMeasure and read by onLayout; it stays NO_IMAGE until the first measure.
     */
    private var imageLayout: ImageLayout = ImageLayout.NO_IMAGE

    private lateinit var feedItem: FeedItem

    /**
     * The cast throws ClassCastException if a child's layout params are not margin params; the
     * measure code depends on this to reset margins.
     */
    private val View.marginLayoutParams: ViewGroup.MarginLayoutParams
        get() = layoutParams as ViewGroup.MarginLayoutParams

    override fun getItem(): FeedItem = feedItem

    override fun getView() = this

    override fun isFullWidth() = mustFullBleed

    /**
     * If section or item is null the call returns at once and leaves every child as it was, and
     * feedItem may stay unset.
     */
    override fun bind(sourceSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null)
            return

        feedItem = item
        // The text direction comes from the item's language. It is applied to the card and both
        // text views so that START and END gravity in onLayout follow it.
        val direction = layoutDirectionOf(item.language)
        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrHide(item.strippedTitle)

        // The stripped excerpt comes first, and the primary item's plain text is used only when
        // that excerpt is null.
        val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
        val showExcerpt = if (!excerpt.isNullOrBlank()) {
            val sourceLabel = SectionTextHelper.getSourceLabel(section, item)
            // A non-blank source label goes in front of the excerpt with a bullet, so label "X"
            // and excerpt "Y" show as "X • Y".
            excerptTextView.setTextInternal(
                    if (sourceLabel.isNullOrBlank())
                        excerpt
                    else
                        "$sourceLabel \u2022 $excerpt",
                    item.language
            )
            true
        } else {
            false
        }
        // A blank or missing excerpt hides the view (GONE) and does not just leave it empty.
        excerptTextView.visibility = if (showExcerpt) View.VISIBLE else View.GONE

        val image = item.availableImage
        if (image != null) {
            // With no croppable images, the single available image is shown. The click listeners
            // send taps on the image to this card.
            val croppableImages = item.getCroppableImages(4)
            imageView.setImages(if (croppableImages.isEmpty())
                listOf(image)
            else
                croppableImages, clickListener, longClickListener
            )
            // Visibility is set back here on every bind because IMAGE_RIGHT measuring can hide the
            // image and caption.
            imageView.visibility = View.VISIBLE
            // The caption is upper-cased, and setTextOrHide is given null when the item has no
            // attribution.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase())
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }

        attributionView.bind(section, item)

        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE
        // Both buttons build their navigation args from the activity hosting this view. Each new
        // bind replaces the previous listeners.
        flipButton.setOnClickListener {
            SectionActionDispatcher.dispatchFlipAction(SectionNavigationArgs(findActivity(this), section, "layout"),
                    SectionItemRequest.FeedItemTarget(item, topicName = item.topicName))
        }
        overflowButton.setOnClickListener {
            SectionActionDispatcher.dispatchSectionAction(SectionNavigationArgs(findActivity(this), section, "layout"),
                    ActionBarState.ItemActionBarState(
                            item = item, anchorView = overflowButton))
        }
    }

    /**
     * Always returns false, so this card never accepts a top offset.
     */
    override fun setTopOffset(offset: Int) = false

    /**
     * Sends image clicks to this card's own click handling so the whole card acts as one target.
     */
    private val clickListener = View.OnClickListener { performClick() }

    private val longClickListener = View.OnLongClickListener { performLongClick() }

    /**
     * All positions are relative to this view. innerRight and innerBottom are the far edges of the
     * padded area, and y tracks the next free row, taken from the values the MarginLayout helpers
     * return.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var y: Int
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val innerRight = right - left - paddingRight
        val innerBottom = bottom - top - paddingBottom
        when (imageLayout) {
            // The image fills the top edge to edge. The attribution and button rows sit on its
            // bottom edge, and the title sits just above whichever of the two is taller.
            ImageLayout.FULL_BLEED -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0,
                        imageView.measuredWidth, imageHeight)
                y = imageHeight - Math.max(
                        MarginLayout.layoutAtBottom(attributionView, imageHeight, paddingLeft, innerRight, Gravity.START),
                        MarginLayout.layoutAtBottom(buttonsContainerView, imageHeight, paddingLeft, innerRight, Gravity.END))
                MarginLayout.layoutAtBottom(titleTextView, y, paddingLeft, innerRight, Gravity.START)
                // The caption goes right below the image and the excerpt goes under the caption.
                y = imageHeight + MarginLayout.layoutAtTop(imageAttributionTextView, imageHeight, paddingLeft, innerRight, Gravity.END)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
            }
            // The image is laid out edge to edge and the buttons sit at its bottom edge. The
            // title, attribution, caption and excerpt start below the image.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0,
                        imageView.measuredWidth, imageHeight)
                MarginLayout.layoutAtBottom(buttonsContainerView, imageHeight, paddingLeft, innerRight, Gravity.END)
                y = imageHeight + MarginLayout.layoutAtTop(titleTextView, imageHeight, paddingLeft, innerRight, Gravity.START)
                MarginLayout.layoutAtTop(attributionView, y, paddingLeft, innerRight, Gravity.START)
                y = imageHeight + MarginLayout.layoutAtTop(imageAttributionTextView, imageHeight, paddingLeft, innerRight, Gravity.END)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.END)
            }
            // Builds one stacked column: image, caption, then the title row with the buttons to
            // its end, then attribution and excerpt. Each step moves y down by the returned
            // height.
            ImageLayout.IMAGE_TOP -> {
                y = paddingTop
                y += MarginLayout.layoutAtTop(imageView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
                y += MarginLayout.layoutAtTop(imageAttributionTextView, y, paddingLeft, innerRight, Gravity.END)
                // Title and buttons share a row, so y moves down by the taller of the two.
                y += Math.max(
                        MarginLayout.layoutAtTop(titleTextView, y, paddingLeft, innerRight, Gravity.START),
                        MarginLayout.layoutAtTop(buttonsContainerView, y, paddingLeft, innerRight, Gravity.END))
                y += MarginLayout.layoutAtTop(attributionView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
            }
            // The excerpt is placed at the current y before y moves past the image. The excerpt
            // and the image therefore start on the same row, and the image's corner was set aside
            // in onMeasure.
            ImageLayout.IMAGE_RIGHT -> {
                y = paddingTop + Math.max(
                        MarginLayout.layoutAtTop(titleTextView, paddingTop, paddingLeft, innerRight, Gravity.START),
                        MarginLayout.layoutAtTop(buttonsContainerView, paddingTop, paddingLeft, innerRight, Gravity.END))
                y += MarginLayout.layoutAtTop(attributionView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
                y += MarginLayout.layoutAtTop(imageView, y, paddingLeft, innerRight, Gravity.END)
                MarginLayout.layoutAtTop(imageAttributionTextView, y, paddingLeft, innerRight, Gravity.END)
            }
            // The text column runs down from the top. The image sits at the top end, its caption
            // is pinned to the inner bottom edge, and the buttons are laid at the top end on the
            // same spot as the image.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                y = paddingTop + MarginLayout.layoutAtTop(titleTextView, paddingTop, paddingLeft, innerRight, Gravity.START)
                y += MarginLayout.layoutAtTop(attributionView, y, paddingLeft, innerRight, Gravity.START)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.START)
                MarginLayout.layoutAtTop(imageView, paddingTop, paddingLeft, innerRight, Gravity.END)
                MarginLayout.layoutAtBottom(imageAttributionTextView, innerBottom, paddingLeft, innerRight, Gravity.END)
                MarginLayout.layoutAtTop(buttonsContainerView, paddingTop, paddingLeft, innerRight, Gravity.END)
            }
            ImageLayout.NO_IMAGE -> {
                y = paddingTop + Math.max(MarginLayout.layoutAtTop(titleTextView, paddingTop, paddingLeft, innerRight, Gravity.START),
                        MarginLayout.layoutAtTop(buttonsContainerView, paddingTop, paddingLeft, innerRight, Gravity.END))
                y += MarginLayout.layoutAtTop(attributionView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
                MarginLayout.layoutAtTop(excerptTextView, y, paddingLeft, innerRight, Gravity.CENTER_HORIZONTAL)
            }
        }
    }

    /**
     * This card always takes the full size it is given. Sizes come from the spec's size part no
     * matter what the mode is.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        // Pick the title font size based on the rendered allocated space
        val density = resources.displayMetrics.density
        // Dividing by density turns pixels into dp. For example, 900×600 px at density 2 is
        // 450×300 dp.
        val (deviceWidth, deviceHeight) = innerWidth / density to innerHeight / density
        val textLength = titleTextView.text.length
        // With 450×300 dp and an 80-character title, none of the small-tablet conditions apply.
        // The width is not over 500, so the normal tablet size is used. A height of exactly 271 dp
        // also lands on the normal size.
        val fontDimenRes = when {
            deviceWidth < 300 || deviceHeight < 271 || textLength > 100 -> R.dimen.section_post_title_small_tablet
            deviceWidth > 500 && deviceHeight > 271 && textLength < 60 -> R.dimen.section_post_title_large
            else -> R.dimen.section_post_title_normal_tablet
        }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(fontDimenRes).toFloat())

        // Pick the layout based on the screen space and image ratio
        val image = getItem().availableImage
        // A layout with an image needs positive inner size and both original image dimensions
        // above zero. If any of these fails, the card is laid out as NO_IMAGE.
        imageLayout = if (innerWidth > 0 && innerHeight > 0 && image != null && image.original_width > 0 && image.original_height > 0) {
            if (mustFullBleed) {
                if (oneUp)
                    ImageLayout.FULL_BLEED_ONE_UP
                else
                    ImageLayout.FULL_BLEED
            } else {
                // Standard image layouts
                val imageWidth = image.original_width
                val imageHeight = image.original_height
                val containerRatio = innerWidth.toFloat() / innerHeight.toFloat()
                val imageRatio = imageWidth.toFloat() / imageHeight.toFloat()
                // The image counts as extra wide when the container's ratio is more than twice the
                // image's ratio. For example, a 1000×300 box (3.33) with a square image (1.0) is
                // extra wide.
                val isXWideImage = containerRatio / imageRatio > 2.0f
                // This is the height left, in dp, under the image when it is scaled to the full
                // inner width. With an 800×1000 px box at density 2 and a 1200×600 image, that is
                // (1000 − 400) / 2 = 300 dp, which is above 240.
                val isIdealImageTopHeight = (innerHeight - innerWidth * imageHeight / imageWidth.toFloat()) / density > IMAGE_TOP_AND_FULL_WIDTH_MIN_IDEAL_HEIGHT
                // The same 1200×600 image is landscape and wider than 800/3 ≈ 267 px, so it gets
                // IMAGE_TOP. IMAGE_TOP is checked before the extra-wide test.
                if (isIdealImageTopHeight && (imageWidth > imageHeight && imageWidth > innerWidth.toFloat() / 3.0f)) {
                    // Landscape image that still leaves enough room below it at full width
                    ImageLayout.IMAGE_TOP
                } else if (isXWideImage) {
                    // Image height will match container height if placed to the right
                    ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                } else {
                    // Standard layout with image on the right
                    ImageLayout.IMAGE_RIGHT
                }
            }
        } else {
            ImageLayout.NO_IMAGE
        }

        // Margins are cleared on every pass so that margins set for one layout do not carry over
        // after the layout changes.
        titleTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        excerptTextView.marginLayoutParams.setMargins(0, 0, 0, 0)
        buttonsContainerView.marginLayoutParams.setMargins(0, 0, 0, 0)
        when (imageLayout) {
            ImageLayout.FULL_BLEED -> {
                imageView.mediaViewGroupForeground = getDrawableById(context, R.color.image_foreground_darkening)
                attributionView.setInverted(true)
                applyColors(flipButton, true, false)
                applyColors(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setMargins(gap, 0, 0, gap)
                // The image gets the whole width, padding included, to match its 0,0 placement,
                // and it may use up to four fifths of the height.
                MarginLayout.measureChildSize(imageView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height * 4 / 5, View.MeasureSpec.AT_MOST))
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                val y = MarginLayout.outerHeight(imageView) +
                        MarginLayout.outerHeight(imageAttributionTextView)
                // The excerpt width is fixed to innerWidth. The height already used below the
                // image and caption, plus bottom padding, is taken from its height budget.
                MarginLayout.measureWithMargins(excerptTextView, View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY), 0, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST), y + paddingBottom)

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution width leaves out the buttons' outer width so the two fit side by
                // side on the image's bottom edge.
                measureChildWithMargins(attributionView, widthMeasureSpec, MarginLayout.outerWidth(buttonsContainerView), heightMeasureSpec, 0)

                measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.mediaViewGroupForeground = getDrawableById(context, R.color.image_foreground_darkening)
                attributionView.setInverted(false)
                applyColors(flipButton, true, false)
                applyColors(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                titleTextView.marginLayoutParams.topMargin = gap
                excerptTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.bottomMargin = gap

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The text views share half of the inner width less one gap. With innerWidth 1000
                // and gap 8, each gets 496 px.
                val halfWidth = View.MeasureSpec.makeMeasureSpec((innerWidth - gap) / 2, View.MeasureSpec.EXACTLY)
                MarginLayout.measureChildSize(attributionView, halfWidth, heightMeasureSpec)
                var y = MarginLayout.outerHeight(attributionView)
                MarginLayout.measureWithMargins(titleTextView, halfWidth, 0, heightMeasureSpec, y)
                y += MarginLayout.outerHeight(titleTextView)
                MarginLayout.measureWithMargins(imageView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0, heightMeasureSpec, y)
                // The caption and excerpt may only use the height left under the image and the
                // bottom padding.
                val bounded = View.MeasureSpec.makeMeasureSpec(height - MarginLayout.outerHeight(imageView) - paddingBottom, View.MeasureSpec.AT_MOST)
                MarginLayout.measureChildSize(imageAttributionTextView, halfWidth, bounded)
                MarginLayout.measureWithMargins(excerptTextView, halfWidth, 0, bounded, MarginLayout.outerHeight(imageAttributionTextView))
            }
            ImageLayout.IMAGE_TOP -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                applyColors(flipButton, false, false)
                applyColors(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                titleTextView.marginLayoutParams.topMargin = gap
                buttonsContainerView.marginLayoutParams.setMargins(gap, gap, 0, 0)

                // The image gets exactly the inner width and at most three fifths of the inner
                // height.
                MarginLayout.measureChildSize(imageView, View.MeasureSpec.makeMeasureSpec(innerWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(innerHeight * 3 / 5, View.MeasureSpec.AT_MOST))
                measureChildView(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var y = MarginLayout.outerHeight(imageView) + MarginLayout.outerHeight(imageAttributionTextView)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, y)
                y += MarginLayout.outerHeight(attributionView)

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The title's width leaves out the buttons' outer width because the two share a
                // row.
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginLayout.outerWidth(buttonsContainerView), heightMeasureSpec, y)
                y += Math.max(MarginLayout.outerHeight(buttonsContainerView), MarginLayout.outerHeight(titleTextView))

                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.mediaViewGroupForeground = getDrawableById(context, R.color.image_foreground_darkening)
                attributionView.setInverted(false)
                applyColors(flipButton, true, false)
                applyColors(overflowButton, true, false)
                titleTextView.setTextColor(colorTitle)
                buttonsContainerView.marginLayoutParams.setMargins(0, gap, gap, 0)

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                // The image column may take at most half of the inner width, less one gap.
                val halfWidth = View.MeasureSpec.makeMeasureSpec((innerWidth - gap) / 2, View.MeasureSpec.AT_MOST)
                val bounded = View.MeasureSpec.makeMeasureSpec(innerHeight, View.MeasureSpec.AT_MOST)
                // Measure the image and caption
                MarginLayout.measureChildSize(imageAttributionTextView, halfWidth, bounded)
                MarginLayout.measureWithMargins(imageView, halfWidth, 0, bounded, MarginLayout.outerHeight(imageAttributionTextView))
                val imageWidth = MarginLayout.outerWidth(imageView)
                MarginLayout.measureChildSize(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.AT_MOST), bounded)

                // The text column takes the width left beside the image
                measureChildWithMargins(attributionView, widthMeasureSpec, imageWidth + gap, heightMeasureSpec, 0)

                var y = MarginLayout.outerHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, imageWidth + gap, heightMeasureSpec, y)
                y += MarginLayout.outerHeight(titleTextView)

                measureChildWithMargins(excerptTextView, widthMeasureSpec, imageWidth + gap, heightMeasureSpec, y)
            }
            ImageLayout.IMAGE_RIGHT -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                applyColors(flipButton, false, false)
                applyColors(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                buttonsContainerView.marginLayoutParams.setMargins(gap, 0, 0, 0)

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)
                var y = MarginLayout.outerHeight(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginLayout.outerWidth(buttonsContainerView), heightMeasureSpec, y)
                y += Math.max(MarginLayout.outerHeight(buttonsContainerView), MarginLayout.outerHeight(titleTextView))

                // The image may use half the inner width less one gap, and all the height under
                // the attribution and title row.
                var innerImageWidth = (innerWidth - gap) / 2
                var innerImageHeight = innerHeight - y
                val imageWidth: Float = innerImageWidth.toFloat()
                val imageHeight: Float = innerImageHeight.toFloat()
                // The image is non-null here because IMAGE_RIGHT is only picked when
                // availableImage was present. aspectRatio is compared against the box's
                // width-to-height ratio.
                val laidOutRatio = image!!.aspectRatio()
                val idealRatio = imageWidth / imageHeight
                // The image is fitted inside that box. With a 496×400 box (1.24), a ratio of 1.5
                // keeps the width and makes the height 496 / 1.5 ≈ 330. A ratio of 0.5 keeps the
                // height and makes the width 200.
                if (laidOutRatio >= idealRatio)
                    innerImageHeight = (imageWidth / laidOutRatio).toInt()
                else {
                    innerImageWidth = (imageHeight * laidOutRatio).toInt()
                    // A height-bound image narrower than 120 px is hidden with its caption. bind
                    // shows them again on the next bind when an image is present.
                    if (innerImageWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                val imageBoundedWidth = View.MeasureSpec.makeMeasureSpec(innerImageWidth, View.MeasureSpec.EXACTLY)
                val imageBoundedHeight = View.MeasureSpec.makeMeasureSpec(innerImageHeight, View.MeasureSpec.EXACTLY)
                MarginLayout.measureChildSize(imageView, imageBoundedWidth, imageBoundedHeight)

                val imageOuterWidth = MarginLayout.outerWidth(imageView)
                val imageOuterHeight = MarginLayout.outerHeight(imageView)

                // The caption is measured no wider than the image, and the title rows and image
                // heights are taken from its height budget.
                MarginLayout.measureWithMargins(imageAttributionTextView, View.MeasureSpec.makeMeasureSpec(imageOuterWidth, View.MeasureSpec.AT_MOST), 0, View.MeasureSpec.makeMeasureSpec(innerHeight, View.MeasureSpec.AT_MOST), y + imageOuterHeight)

                // Gives the excerpt the width left beside the image and gap, together with the
                // height of the image plus its caption. The excerpt still spans the full width
                // when measured below.
                excerptTextView.setCorner(FLStaticTextView.Corner.TOP_RIGHT, innerWidth - (gap + imageOuterWidth), imageOuterHeight + MarginLayout.outerHeight(imageAttributionTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, y)
            }
            ImageLayout.NO_IMAGE -> {
                attributionView.setInverted(false)
                applyColors(flipButton, false, false)
                applyColors(overflowButton, false, false)
                titleTextView.setTextColor(colorTitle)
                buttonsContainerView.marginLayoutParams.setMargins(gap, 0, 0, 0)

                measureChildView(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // With no image, only the buttons take space from the title's width. The excerpt's
                // height is then reduced by the title row and the attribution.
                measureChildWithMargins(titleTextView, widthMeasureSpec, MarginLayout.outerWidth(buttonsContainerView), heightMeasureSpec, 0)
                measureChildView(attributionView, widthMeasureSpec, heightMeasureSpec)

                val textHeight = Math.max(MarginLayout.outerHeight(buttonsContainerView), MarginLayout.outerHeight(titleTextView))
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, textHeight + MarginLayout.outerHeight(attributionView))
            }
        }
        setMeasuredDimension(width, height)
    }

    companion object {
        /**
         * Compared against a height in dp, because the leftover height is divided by density
         * before this check.
         */
        private const val IMAGE_TOP_AND_FULL_WIDTH_MIN_IDEAL_HEIGHT = 240f
    }

    /**
     * Chosen in onMeasure and read in onLayout. Each value selects one measuring branch and the
     * matching placement branch.
     */
    private enum class ImageLayout {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT
    }
}
