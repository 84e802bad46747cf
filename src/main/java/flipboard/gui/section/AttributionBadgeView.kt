/*
 * Renders a small circular badge in one of two modes. setAttribution shows a bundled icon over a
 * colored disk with a white ring drawn in onDraw, while setBadgeUrl hands a remote image to
 * ImageLoader with a white border of the same thickness and turns the disk drawing off. The
 * isResourceBadge flag, set by whichever of the two was called last, decides whether onDraw paints
 * the disk before the image.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.util.ImageLoader
import kotlin.math.min

class AttributionBadgeView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    private val fillPaint: Paint
    private val strokePaint: Paint
    private var isResourceBadge = true

    init {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        if (isResourceBadge) {
            val centerX: Float = width / 2f
            val centerY: Float = height / 2f
            // Subtracting the full stroke width keeps the ring inside the view, since a stroke is
            // centered on the circle's edge; e.g. a 40 by 40 view with a 4 px border gives radius
            // 18, so the ring spans 16 to 20 from the center.
            val radius: Float = (min(width, height) - strokePaint.strokeWidth) / 2f
            canvas.drawCircle(centerX, centerY, radius, fillPaint)
            canvas.drawCircle(centerX, centerY, radius, strokePaint)
        }
        // Called after the disk is drawn so the icon or loaded image sits on top of it.
        super.onDraw(canvas)
    }

    fun setAttribution(type: AttributionType) {
        isResourceBadge = true
        setImageResource(type.iconResId)
        fillPaint.color = AndroidUtils.getColorById(context, type.colorResId)
        invalidate()
    }

    fun setBadgeUrl(url: String?) {
        isResourceBadge = false
        ImageLoader.with(context)
                .load(url)
                .withBorder(strokePaint.strokeWidth.toInt(), strokePaint.color)
                .into(this)
        invalidate()
    }

    /**
     * Pairs each badge icon with its disk color; the fediverse badge uses a white disk, the other
     * three brand red.
     */
    enum class AttributionType(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.ic_badge_add, R.color.brand_red),
        COMMENT(R.drawable.ic_comment_badge, R.color.brand_red),
        LIKE(R.drawable.ic_badge_like, R.color.brand_red),
        SERVICE_FEDIVERSE(R.drawable.ic_service_fediverse, R.color.white)
    }
}
