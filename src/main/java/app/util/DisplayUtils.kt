/*
 * Top-level display and interpolation helpers (the same conversions AgentInfoHolder offers, in the
 * call forms Kotlin callers use).
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

fun getScreenWidth(): Int = AgentInfoHolder.getScreenWidth()
fun getScreenHeight(): Int = AgentInfoHolder.getScreenHeight()
fun screenWidth(): Int = AgentInfoHolder.getScreenWidth()
fun screenHeight(): Int = AgentInfoHolder.getScreenHeight()

fun dpToPx(context: Context, dp: Float): Int = AgentInfoHolder.dpToPx(dp, context)
fun dpToPx(dp: Float): Int = (dp * AgentInfoHolder.displayMetrics.density).roundToInt()
fun dpToPxCapped(dp: Float, maxPx: Int): Int = min(dpToPx(dp), maxPx)
fun dpToPxCeil(dp: Float): Int = ceil(dp * AgentInfoHolder.displayMetrics.density).toInt()
fun dpToPxCeilCapped(dp: Float, maxPx: Int): Int = min(dpToPxCeil(dp), maxPx)
fun Int.px(context: Context): Int = AgentInfoHolder.dpToPx(this, context)

/** The safe-zone inset, [dp] density-independent pixels, in pixels of [context]'s screen. */
fun getSafeZoneSize(dp: Float, context: Context): Int = AgentInfoHolder.dpToPx(dp, context)

/** The scale (at most 1) that fits an image of [width] x [height] dp into the screen. */
fun getScaleFactor(width: Int, height: Int): Float {
    if (width <= 0 || height <= 0) return 1f
    val metrics = AgentInfoHolder.displayMetrics
    val screenWidthDp = metrics.widthPixels / metrics.density
    val screenHeightDp = metrics.heightPixels / metrics.density
    return minOf(1f, screenWidthDp / width, screenHeightDp / height)
}

/** [foreground] laid over [background] (alpha compositing). */
fun blendColors(foreground: Int, background: Int): Int = ColorUtils.compositeColors(foreground, background)

fun lerp(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction
fun flerp(fraction: Float, start: Float, end: Float): Float = lerp(fraction, start, end)
fun Float.interpolate(start: Float, end: Float): Float = lerp(this, start, end)

/** Where [value] lies between [start] (0) and [end] (1). */
fun inverseLerp(value: Float, start: Float, end: Float): Float = if (end == start) 0f else (value - start) / (end - start)

fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

/** The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value (reverse ones included). */
fun getScreenOrientation(activity: Activity): Int {
    @Suppress("DEPRECATION")
    // the activity's window manager names its display (a test host's activity context has no display of its own)
    val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.windowManager.defaultDisplay?.rotation ?: Surface.ROTATION_0
    else activity.windowManager.defaultDisplay.rotation
    val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val flipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
    return when {
        portrait && !flipped -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        portrait -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        !flipped -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }
}

/** Whether a touch (in the coordinates of the view receiving it) falls inside [rect]. */
fun isEventInRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.x.toInt(), event.y.toInt())

/** Whether a touch received by [view]'s parent falls on [view]. */
fun isEventInView(event: MotionEvent, view: View): Boolean =
    event.x >= view.left && event.x < view.right && event.y >= view.top && event.y < view.bottom

/** Writes [view]'s position relative to [ancestor] into [out] (x, y). */
fun getRelativeLocation(view: View, ancestor: View, out: IntArray) {
    val v = IntArray(2)
    val a = IntArray(2)
    view.getLocationOnScreen(v)
    ancestor.getLocationOnScreen(a)
    out[0] = v[0] - a[0]
    out[1] = v[1] - a[1]
}
