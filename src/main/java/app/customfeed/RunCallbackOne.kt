/*
 * Wraps a no-argument callback, and invoking this object calls it once.
 */
package app.customfeed

internal class RunCallbackOne(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
