/*
 * Wraps any no-argument callback in a named function object that simply runs it.
 */
package app.customfeed

internal class CallbackInvoker(private val callback: () -> Unit) : () -> Unit {
    override fun invoke() {
        callback()
    }
}
