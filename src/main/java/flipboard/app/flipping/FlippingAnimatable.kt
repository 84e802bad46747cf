package flipboard.app.flipping

/**
 * A view of the flip hierarchy that runs an animation while an image inside it loads; it is
 * stopped once the image (an animated drawable) has arrived.
 */
interface FlippingAnimatable {
    fun stop()
}
