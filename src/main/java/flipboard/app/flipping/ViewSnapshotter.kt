package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.annotation.ColorInt

/**
 * Draws a view into a bitmap over a background colour (views with transparent parts would
 * otherwise come out black), for screenshots such as the one sent with an ad report.
 */
class ViewSnapshotter private constructor(@ColorInt private val backgroundColor: Int) {

    /** A drawn view: the bitmap, to be recycled by [recycle] when it is no longer needed. */
    class Snapshot(val bitmap: Bitmap)

    /** Draws [view] at its current size; null when it has not been laid out yet. */
    fun snapshot(view: View): Snapshot? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return Snapshot(bitmap)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, @ColorInt backgroundColor: Int): ViewSnapshotter = ViewSnapshotter(backgroundColor)

        @JvmStatic
        fun recycle(snapshot: Snapshot?) {
            snapshot?.bitmap?.takeIf { !it.isRecycled }?.recycle()
        }
    }
}
