package app.ads2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation
import kotlin.math.max

/**
 * Crops an image to the view size while keeping the given focus point in view.
 */
class FocusCrop(
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val focus: PointF
) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        require(!(viewWidth == 0 || viewHeight == 0)) { "width and height must be non-zero!" }

        val scaledWidth: Int
        val scaledHeight: Int

        // source is already larger than the view in both dimensions
        if (source.width > viewWidth && source.height > viewHeight) {
            scaledWidth = viewWidth
            scaledHeight = viewHeight
        } else {
            val scale = max(viewWidth / source.width.toFloat(), viewHeight / source.height.toFloat())
            scaledWidth = (viewWidth / scale).toInt()
            scaledHeight = (viewHeight / scale).toInt()
        }

        // actual scale applied on whichever dimen the opposing dimen needs to based on
        val baseScaleX = scaledWidth / source.width.toFloat()
        val baseScaleY = scaledHeight / source.height.toFloat()

        if ((scaledWidth <= 0 || scaledHeight <= 0)) {
            CrashlyticsLogger.e(
                IllegalStateException("Bad size in focused cropping"),
                "Key: ${key()}, scaled size: ${scaledWidth}x$scaledHeight. Source size: ${source.width}x${source.height}"
            )
        }

        // nothing to do
        if (baseScaleX == baseScaleY || scaledWidth <= 0 || scaledHeight <= 0) return source

        // derive the color config from source
        val colorConfig = source.config ?: Bitmap.Config.RGB_565
        val output = Bitmap.createBitmap(scaledWidth, scaledHeight, colorConfig)

        val scale = max(baseScaleX, baseScaleY) // scale on the dimen which is smaller
        val rect: RectF
        var offsetX = 0F
        val offsetY: Float
        if (baseScaleX < baseScaleY) {
            val scaledSourceWidth = source.width * scale
            // Shift the drawn bitmap horizontally so the focus point stays visible; the offset is 0 or negative.
            offsetX = cropOffsetX(scaledWidth, scaledSourceWidth, focus.x * scaledSourceWidth)
            offsetY = 0F
            rect = RectF(offsetX, 0F, offsetX + scaledSourceWidth, scaledHeight.toFloat())
        } else {
            val scaledSourceHeight = source.height * scale
            offsetY = cropOffsetY(scaledHeight, scaledSourceHeight, focus.y * scaledSourceHeight)
            rect = RectF(offsetX, offsetY, scaledWidth.toFloat(), offsetY + scaledSourceHeight)
        }

        val canvas = Canvas(output)
        canvas.drawBitmap(source, null, rect, null)
        source.recycle()

        return output
    }

    private fun cropOffsetX(viewWidth: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val viewCenterX = (viewWidth / 2).toFloat()
        return when {
            faceCenterX <= viewCenterX -> 0F
            scaledWidth - faceCenterX <= viewCenterX -> viewWidth - scaledWidth
            else -> viewCenterX - faceCenterX // negative number
        }
    }

    private fun cropOffsetY(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        val viewCenterY = (height / 2).toFloat()
        return when {
            faceCenterY <= viewCenterY -> 0F
            scaledHeight - faceCenterY <= viewCenterY -> height - scaledHeight
            else -> viewCenterY - faceCenterY  // negative number
        }
    }

    override fun key(): String {
        return "${viewWidth}x${viewHeight}-focus-$focus"
    }
}
