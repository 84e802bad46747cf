package imagefit

/**
 * Whether an image of [imageWidth] x [imageHeight], scaled by [scale] to cover a view of
 * [viewWidth] x [viewHeight] and centred, loses at most [safeZone] pixels on each cropped side.
 */
fun fitsSafeZone(imageWidth: Int, imageHeight: Int, viewWidth: Int, viewHeight: Int, scale: Float, safeZone: Int): Boolean {
    val croppedX = (imageWidth * scale - viewWidth) / 2f
    val croppedY = (imageHeight * scale - viewHeight) / 2f
    return croppedX <= safeZone && croppedY <= safeZone
}
