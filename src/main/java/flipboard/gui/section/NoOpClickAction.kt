/*
 * Shared no-argument callback that does nothing, for places that need a click action.
 */
package flipboard.gui.section

internal object NoOpClickAction : () -> Unit {
    override fun invoke() = Unit
}
