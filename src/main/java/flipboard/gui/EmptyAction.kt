/*
 * A shared no-op function object for any place that needs a () -> Unit callback.
 */
package flipboard.gui

object EmptyAction: () -> Unit {
    override fun invoke() {

    }
}
