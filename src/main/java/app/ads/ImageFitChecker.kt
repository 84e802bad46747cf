/*
 * Checks that a scaled image overflows the target box by at most twice the scaled safe zone on
 * each axis.
 */
package app.ads

object ImageFitChecker {

    @JvmStatic
    fun fitsSafeZone(imageWidth: Int, imageHeight: Int, targetWidth: Int, targetHeight: Int, scale: Float, safeZone: Int): Boolean {
        val safeZoneValue = safeZone * scale * 2
        return imageWidth * scale - targetWidth <= safeZoneValue &&
            imageHeight * scale - targetHeight <= safeZoneValue
    }
}
