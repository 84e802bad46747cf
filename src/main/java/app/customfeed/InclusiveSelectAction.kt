/*
 * A no-argument callback that reports FilterType.Inclusive to the onFilter handler.
 */
package app.customfeed

internal class InclusiveSelectAction(
    private val onFilter: (FilterType) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onFilter(FilterType.Inclusive)
    }
}
