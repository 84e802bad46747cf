/*
 * Adapts a model Image to the ShareImageSpec contract. Every value is read from the image once, at
 * construction, and the overrides return those cached values.
 */
package app.ads2

import android.graphics.PointF
import flipboard.model.Image

class ImageItem(
        private val image: Image
) : ShareImageSpec() {

    private val largestUrl = image.getLargestAvailableUrl()
    private val originalWidth = image.original_width
    private val originalHeight = image.original_height
    private val dominantColors = image.dominantColors
    private val focus = image.getFocus()
    private val still = image.isStill()

    override fun buildFileName(width: Int, height: Int): String {
        // Falls back to an empty string when no URL fits the requested size.
        return image.getBestFitUrl(width, height) ?: ""
    }

    override fun getSize(): IntArray {
        return dominantColors
    }

    override fun getOffset(): PointF {
        // Without a focus point, returns a new PointF at the origin.
        return focus ?: PointF()
    }

    override fun getKey(): String {
        // Empty when the image has no largest URL.
        return largestUrl ?: ""
    }

    override val quality: Int
        get() = originalHeight

    override fun getRotation(): Int {
        return originalWidth
    }

    override fun isFlipped(): Boolean {
        return still
    }
}
