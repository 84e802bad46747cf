/*
 * Shows a row of avatars that overlap horizontally, each one starting avatarSize minus
 * avatarOverlap to the right of the previous one. setFacePileList grows a reusable pool of media
 * views up to the list size, capped at 20. It loads each bordered image and hides any surplus
 * views. onMeasure then hides avatars beyond what fits the width, and onLayout places the visible
 * ones left to right.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import app.util.DefaultValueProperty
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginLayout
import flipboard.gui.lazyDimensionPixelSizeFromView
import flipboard.gui.section.SectionTextHelper

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
    var avatarSize by DefaultValueProperty { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }
    private var avatarOverlap by DefaultValueProperty { resources.getDimensionPixelSize(R.dimen.facepile_overlap) }
    /**
     * Distance between the left edges of neighbouring avatars; for example, size 40 with overlap
     * 10 gives 30.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val borderThicknessPx by lazyDimensionPixelSizeFromView(R.dimen.facepile_border_thickness)
    var facePileBorderColor = Color.WHITE

    private var facePileList = emptyList<FacePileItem>()
    /**
     * Pool of child views that only grows; extra entries are hidden rather than removed.
     */
    private val facePileViews = ArrayList<FLMediaView>()

    class FacePileItem(
        val displayName: String,
        val displayUrl: String?
    )

    override fun onLayout(isNew: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val bottom = b - t - paddingBottom
        var left = paddingLeft

        facePileViews.forEach {
            if (it.visibility != View.GONE) {
                MarginLayout.layoutLeft(it, left, paddingTop, bottom, Gravity.CENTER)
                left += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val availableSpace = (View.MeasureSpec.getSize(widthSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        // The first avatar takes its full size and each further one adds one spacing, so n avatars
        // fit when size + (n-1)*spacing is within the space. Rearranged, that gives this formula.
        // Example: with 100px available, size 40 and overlap 10, (100-10)/30 = 3, and 40+2*30 =
        // 100.
        val maxAvatars = (availableSpace - avatarOverlap) / avatarSpacing

        facePileViews.forEachIndexed { i, it ->
            if (i >= maxAvatars)
                // Views hidden here stay GONE until setFacePileList makes them visible again, so
                // widening the view alone does not bring them back.
                it.visibility = View.GONE

            if (it.visibility != View.GONE)
                measureChildView(it, widthSpec, heightSpec)
        }

        val avatarsToShow = facePileViews.count { it.visibility != View.GONE }.coerceAtMost(maxAvatars)
        setMeasuredDimension(
            paddingLeft + paddingRight + avatarSpacing * (avatarsToShow - 1) + avatarSize,
            paddingBottom + paddingTop + avatarSize
        )
    }

    fun setFacePileList(facePileList: List<FacePileItem>) {
        this.facePileList = facePileList
        val maxAvatarsToDisplay = facePileList.size.coerceAtMost(MAX_AVATARS)
        val facePileDiff = maxAvatarsToDisplay - facePileViews.size

        repeat(facePileDiff) {
            val view = FLMediaView(context).apply {
                layoutParams = MarginLayoutParams(avatarSize, avatarSize)
            }

            facePileViews.add(view)
            addView(view)
        }

        facePileViews.forEachIndexed { i, it ->
            if (i < maxAvatarsToDisplay) {
                it.visibility = View.VISIBLE
                val facePileItem = facePileList[i]
                SectionTextHelper.loadImageSized(
                    context, facePileItem.displayName,
                    facePileItem.displayUrl, it, avatarSize,
                    borderThicknessPx,
                    facePileBorderColor
                )
            } else {
                it.visibility = View.GONE
            }
        }

        requestLayout()
    }

    companion object {
        private const val MAX_AVATARS = 20
    }
}
