/*
 * Wraps a callback in its own object that forwards each invocation.
 */
package app.customfeed

internal class InvokeCallbackAction(
    private val callback: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
