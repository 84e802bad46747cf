/*
 * Wraps a no-argument callback, and invoking this object calls it once.
 */
package app.customfeed

internal class RunCallbackTwo(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
