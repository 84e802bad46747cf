/*
 * Shared function object that does nothing when invoked.
 */
package flipboard.gui

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
