/*
 * Sealed base that describes a shared image: its quality, a key, a file name for given dimensions,
 * offset, rotation, size and flip.
 */
package app.ads2

import android.graphics.PointF

sealed class ShareImageSpec {
    abstract val quality: Int
    abstract fun getKey(): String
    abstract fun buildFileName(width: Int, height: Int): String
    abstract fun getOffset(): PointF
    abstract fun getRotation(): Int
    abstract fun getSize(): IntArray
    abstract fun isFlipped(): Boolean
}
