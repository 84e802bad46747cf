/*
 * A no-argument callback that reports FilterType.Exclusive to the onFilter handler.
 */
package app.customfeed

internal class ExclusiveSelectAction(
    private val onFilter: (FilterType) -> Unit,
) : () -> Unit {

    override fun invoke() {
        onFilter(FilterType.Exclusive)
    }
}
