/*
 * Draws a circular badge: a brand_red filled disc with an antialiased outline whose thickness
 * comes from the facepile border dimension.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.util2.AndroidUtils
import flipboard.core.R
import kotlin.math.min

class NotificationBadgeView : View {
    private val fillPaint: Paint;
    private val strokePaint: Paint;

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

        fillPaint = Paint().apply {
            color = AndroidUtils.getColorById(context, R.color.brand_red)
            style = Paint.Style.FILL;
            isAntiAlias = true;
        }

        strokePaint = Paint().apply {
            color = -0x1;
            style = Paint.Style.STROKE;
            strokeWidth =
                getResources().getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat();
            isAntiAlias = true;
        }
    }

    override fun onDraw(canvas: Canvas) {
        val cx = (getWidth().toFloat()) / 2.0f;
        val cy = (getHeight().toFloat()) / 2.0f;
        // Stroke is centred on the circle's path, so the radius is reduced by half the stroke
        // width to keep the outline inside the smaller side. For example, a 40x30 view with a 4px
        // stroke gives radius 13, whose outline reaches 15, exactly half of 30.
        val radius = (min(getWidth(), getHeight()) - strokePaint.getStrokeWidth()) / 2.0f;
        // The fill is drawn first so the outline paints over its edge.
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);
        super.onDraw(canvas)
    }
}
