/*
 * Renders one grid tile: a background image with a title, an optional byline, small type and
 * private icons, and an options icon, all placed by hand. `init` inflates the layout, and after
 * that the delegated children resolve on first access. Callers bind through `bindGridItem`, which
 * dispatches magazine and board tiles, or through `bindTocSection`. Each bind resets the image and
 * rewrites the texts and visibilities it uses, so a reused tile drops earlier content. `onMeasure`
 * makes the tile a width-by-width square. `onLayout` places children with the `LayoutHelperView`
 * helpers so the title stays clear of the options icon.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import melsarix.MelsaRixItem
import app.util.StringFormatter
import kotlin.math.max

class MagazineTileView(context: Context) : LayoutHelperView(context) {

    private val backgroundImageView: FLMediaView by findViewView(R.id.magazine_tile_image)
    val titleTextView: TextView by findViewView(R.id.magazine_tile_title)
    private val subtitleTextView: TextView by findViewView(R.id.magazine_tile_subtitle)
    private val typeIconView: ImageView by findViewView(R.id.magazine_tile_type_icon)
    private val privateIconView: ImageView by findViewView(R.id.magazine_tile_private_icon)
    private val iconsSpacerView: View by findViewView(R.id.magazine_tile_icons_right_spacer)
    private val optionsIconView: ImageView by findViewView(R.id.magazine_tile_options)

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
    }

    private fun bindSection(section: TocSection, showOptions: Boolean, errorImage: Int) {
        backgroundImageView.reset()
        // The image comes from the current user's section with the same remote id, not from the
        // `TocSection` itself. When no section matches, `null` is passed to `load`.
        val feedSection = FlipboardManager.instance.currentUser.findSectionById(section.remoteid)
        val tocItem = feedSection?.tocItem
        val image = tocItem?.availableImage
        ImageLoader.newBuilder(context)
                .placeholder(errorImage)
                .load(image)
                .into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = section.title
        privateIconView.visibility = View.VISIBLE
        // The type icon appears only for sections that have a root topic. The private icon is
        // always shown for sections.
        typeIconView.visibility = if (section.rootTopic == null) View.GONE else View.VISIBLE
        typeIconView.setImageResource(R.drawable.ic_personalize)
        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    /**
     * Every icon and the subtitle start hidden or empty. Only `showSubtitle` turns them on.
     */
    private fun bindMagazine(magazine: Magazine, showSubtitle: Boolean, showOptions: Boolean, errorImage: Int) {
        backgroundImageView.reset()
        ImageLoader.newBuilder(context)
                .placeholder(errorImage)
                .load(magazine.image)
                .into(backgroundImageView)
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showSubtitle) {
            // The private icon appears when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // A `null` author compares unequal unless the current user id is also `null`, so
            // authorless magazines normally take this branch.
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.userId) {
                typeIconView.setImageResource(R.drawable.ic_group_small)
                typeIconView.visibility = View.VISIBLE
                // When the author has no display name, `let` yields `null` and the subtitle shows
                // empty.
                subtitleTextView.text = magazine.author?.authorDisplayName?.let {
                    StringFormatter.format(resources.getString(R.string.toc_magazine_byline), magazine.author?.authorDisplayName)
                }
            }
        }
        optionsIconView.visibility = if (showOptions) View.VISIBLE else View.GONE
    }

    /**
     * Works in coordinates local to this view. For example, width 300 with padding 10 gives
     * `right` = 290.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        val left = paddingLeft
        var right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        // The image is centred across the whole padded area, under everything else.
        LayoutHelperView.layoutCentered(backgroundImageView, left, top, right, bottom)

        // Options button at the top right edge; the title gets the remaining width
        right -= LayoutHelperView.layoutRightEdge(optionsIconView, right, top, bottom, Gravity.TOP)

        // Draw title and subtitle from top to bottom using remaining space
        top += LayoutHelperView.layoutAtTop(titleTextView, top, left, right, Gravity.START)
        // The subtitle starts below the title, using the title height added to `top`, and it keeps
        // the full padded width.
        LayoutHelperView.layoutAtTop(subtitleTextView, top, left, r - l - paddingRight, Gravity.START)

        // Draw right icons along the bottom, from right to left
        top = paddingTop
        // `right` is reset here because it was reduced for the options icon. Each
        // `layoutRightEdge` result is subtracted, so the spacer, then the type icon, then the
        // private icon go leftward along the bottom.
        right = r - l - paddingRight
        right -= LayoutHelperView.layoutRightEdge(iconsSpacerView, right, top, bottom, Gravity.BOTTOM)
        right -= LayoutHelperView.layoutRightEdge(typeIconView, right, top, bottom, Gravity.BOTTOM)
        LayoutHelperView.layoutRightEdge(privateIconView, right, top, bottom, Gravity.BOTTOM)
    }

    /**
     * Only the width is read. The height spec is ignored, so height always equals width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        val imageSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

        measureChildView(backgroundImageView, imageSpec, imageSpec)
        // The options icon must be measured before the title, because the title's used width is
        // its outer width.
        measureChildView(optionsIconView, imageSpec, imageSpec)
        measureChildWithMargins(titleTextView, imageSpec, LayoutHelperView.outerWidth(optionsIconView), imageSpec, 0)
        measureChildView(iconsSpacerView, imageSpec, imageSpec)
        measureChildView(typeIconView, imageSpec, imageSpec)
        measureChildView(privateIconView, imageSpec, imageSpec)
        // The subtitle's height budget is reduced by the title height plus the taller icon. For
        // example, a title of 40 with icons of 24 and 20 uses 64 px.
        measureChildWithMargins(subtitleTextView, imageSpec, 0, imageSpec, LayoutHelperView.outerHeight(titleTextView) + max(LayoutHelperView.outerHeight(typeIconView), LayoutHelperView.outerHeight(privateIconView)))

        // Set the dimensions for this view
        super.onMeasure(imageSpec, imageSpec)
    }

    /**
     * For header and custom-feed rows, the tile keeps whatever it showed before.
     */
    fun bindGridItem(item: MelsaRixItem, showSubtitle: Boolean, showOptions: Boolean, errorImage: Int) {
        when (item) {
            is MelsaRixItem.HeaderRow,
            is MelsaRixItem.CustomFeedInfoRow -> {
                // Nothing to bind for these rows.
            }
            is MelsaRixItem.MagazineTile -> {
                bindMagazine(item.magazine, showSubtitle, showOptions, errorImage)
            }
            is MelsaRixItem.BoardTile -> {
                bindSection(item.board, showOptions, errorImage)
            }
        }
    }

    /**
     * Loads `tocSection.image` directly, hides all three icons and never shows options.
     */
    fun bindTocSection(tocSection: TocSection, errorImage: Int) {
        backgroundImageView.reset()
        ImageLoader.newBuilder(context)
            .placeholder(errorImage)
            .load(tocSection.image)
            .into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
