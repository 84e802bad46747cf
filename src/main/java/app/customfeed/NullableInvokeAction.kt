/*
 * Forwards each invocation to an optional callback, and does nothing when it is null.
 */
package app.customfeed

internal class NullableInvokeAction(
    private val callback: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
