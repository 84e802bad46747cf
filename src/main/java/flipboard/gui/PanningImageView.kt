package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * The background picture of a storyboard: scaled to the view's height and wider than the view, it
 * slowly pans from side to side while [startPanning] is in effect, and follows the user's swipes
 * through [panBy].
 */
class PanningImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    private val panMatrix = Matrix()
    private var offset = 0f
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        offset = 0f
        ImageLoader.with(context).loadImage(image).into(this)
    }

    /** Starts panning the picture from side to side. */
    fun startPanning() {
        val range = panRange()
        if (range <= 0f || animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(0f, range).apply {
            duration = (range * MS_PER_PIXEL).toLong()
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                updateMatrix()
            }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the picture by [pixels] (positive moves it to the left), within its range. */
    fun panBy(pixels: Int) {
        offset = (offset + pixels).coerceIn(0f, panRange())
        updateMatrix()
    }

    /** How far the picture, scaled to the view's height, reaches beyond the view's width. */
    private fun panRange(): Float {
        val drawable = drawable ?: return 0f
        if (drawable.intrinsicHeight <= 0 || height <= 0) return 0f
        val scale = height.toFloat() / drawable.intrinsicHeight
        return (drawable.intrinsicWidth * scale - width).coerceAtLeast(0f)
    }

    private fun updateMatrix() {
        val drawable = drawable ?: return
        if (drawable.intrinsicHeight <= 0) return
        val scale = maxOf(height.toFloat() / drawable.intrinsicHeight, width.toFloat() / drawable.intrinsicWidth.coerceAtLeast(1))
        panMatrix.setScale(scale, scale)
        panMatrix.postTranslate(-offset, 0f)
        setImageMatrix(panMatrix)
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        if (animator != null) {
            stopPanning()
            startPanning()
        }
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }

    companion object {
        /** Panning speed: milliseconds per pixel. */
        private const val MS_PER_PIXEL = 40f
    }
}
