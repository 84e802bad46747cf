/*
 * Wraps a no-argument action, and invoking this object calls it once.
 */
package app.customfeed

internal class RunActionOne(
    private val action: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
