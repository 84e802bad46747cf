/*
 * Calls onChange only when the current index differs from the target, so choosing the already
 * selected index does nothing.
 */
package app.customfeed

internal class ConditionalInvokeAction(
    private val currentIndex: Int,
    private val targetIndex: Int,
    private val onChange: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (currentIndex != targetIndex) {
            onChange()
        }
    }
}
