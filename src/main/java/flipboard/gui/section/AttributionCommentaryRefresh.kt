/*
 * Function object that refreshes one AttributionTablet's subtitle when run;
 * AttributionCommentaryObserver queues it.
 */
package flipboard.gui.section

internal class AttributionCommentaryRefresh(private val tablet: AttributionTablet) : () -> Unit {
    override fun invoke() {
        tablet.updateSubtitle()
    }
}
