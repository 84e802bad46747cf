/*
 * Behaves like NullableInvokeAction: calls the callback when it is non-null, otherwise does
 * nothing.
 */
package app.customfeed

internal class NullableInvokeAltAction(
    private val callback: (() -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke()
    }
}
