/*
 * Wraps a callback so that each invocation forwards straight to it, doing nothing else.
 */
package commentary

internal class InvokeCallbackAction(
    private val callback: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        callback()
    }
}
