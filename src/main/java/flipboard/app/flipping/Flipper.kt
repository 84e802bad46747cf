package flipboard.app.flipping

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import androidx.core.util.Consumer

/** A drawn view: the bitmap, to be given back with [Flipper.release] when it is no longer needed. */
class FlipCapture(val bitmap: Bitmap)

/**
 * Draws a view into a bitmap over a background colour (views with transparent parts would
 * otherwise come out black), for screenshots such as the one sent with an issue report.
 */
class Flipper private constructor(@ColorInt private val backgroundColor: Int) {

    /** Draws [view] at its current size; null when it has not been laid out yet. */
    fun capture(view: View): FlipCapture? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        view.draw(canvas)
        return FlipCapture(bitmap)
    }

    /**
     * Copies the window pixels under [view] (which also catches hardware-drawn content) and hands
     * the bitmap to [onCaptured] on the main thread. When the copy fails the view is drawn as in
     * [capture]; null when the view has not been laid out.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun captureAsync(activity: Activity, view: View, onCaptured: Consumer<Bitmap?>) {
        val window = activity.window
        if (window == null || view.width <= 0 || view.height <= 0) {
            onCaptured.accept(capture(view)?.bitmap)
            return
        }
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val area = Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, area, bitmap, { result ->
            if (result == PixelCopy.SUCCESS) {
                onCaptured.accept(bitmap)
            } else {
                bitmap.recycle()
                onCaptured.accept(capture(view)?.bitmap)
            }
        }, Handler(Looper.getMainLooper()))
    }

    companion object {
        @JvmStatic
        fun create(context: Context, @ColorInt backgroundColor: Int): Flipper = Flipper(backgroundColor)

        /** Frees the bitmap of [capture]. */
        @JvmStatic
        fun release(capture: FlipCapture?) {
            capture?.bitmap?.takeIf { !it.isRecycled }?.recycle()
        }
    }
}
