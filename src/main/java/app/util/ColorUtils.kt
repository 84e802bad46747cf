/*
 * Color helpers: hex parsing, tint filters cached by color, alpha scaling and optional ripple
 * wrapping.
 */
package app.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.LruCache
import androidx.core.content.ContextCompat

object ColorUtils {

    private val filterCache = LruCache<Int, ColorFilter>(30)

    @JvmStatic
    fun parseHexColor(color: String): Int {
        return try {
            Color.parseColor("#$color")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Color.BLACK
        }
    }

    @JvmStatic
    fun getTintFilter(color: Int): ColorFilter {
        // The matrix ignores the source RGB and outputs the tint's RGB, keeping only the source
        // alpha scaled by the tint's alpha. With 0x80FF0000, every visible pixel turns red at
        // about half its alpha. Up to 30 filters are kept, keyed by the color int.
        return filterCache[color] ?: ColorMatrixColorFilter(
            floatArrayOf(
                0f, 0f, 0f, 0f, (color shr 16 and 255).toFloat(),
                0f, 0f, 0f, 0f, (color shr 8 and 255).toFloat(),
                0f, 0f, 0f, 0f, (color and 255).toFloat(),
                0f, 0f, 0f, (color shr 24 and 255) / 255f, 0f
            )
        ).also { filter ->
            filterCache.put(color, filter)
        }
    }

    @JvmStatic
    fun getTintFilterForResource(context: Context, colorResId: Int): ColorFilter {
        return getTintFilter(ContextCompat.getColor(context, colorResId))
    }

    @JvmStatic
    fun scaleAlpha(color: Int, multiplier: Float): Int = Color.argb(
        ((color shr 24 and 0xff) * multiplier + 0.5f).toInt().coerceIn(0, 255),
        color shr 16 and 0xff,
        color shr 8 and 0xff,
        color and 0xff
    )

    /**
     * A fully transparent pressed color returns the original drawable unwrapped.
     */
    fun withRippleEffect(originalDrawable: Drawable, pressedColor: Int): Drawable = (pressedColor shr 24 and 0xff).let { alpha ->
        if (alpha != 0) {
            RippleDrawable(
                ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)), intArrayOf(pressedColor)),
                originalDrawable,
                null
            )
        } else originalDrawable
    }
}
