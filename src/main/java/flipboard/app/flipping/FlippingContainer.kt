package flipboard.app.flipping

/**
 * The view holding a [FlippingPage] while it turns (the flip view's page wrapper).
 */
interface FlippingContainer {
    /** the container's opacity, which overlays drawn for the page follow */
    val alpha: Float

    /** the adapter position of the page it holds (the scrubber draws at it) */
    val pageIndex: Int
}
