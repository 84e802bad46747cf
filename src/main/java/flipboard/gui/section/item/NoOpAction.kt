/*
 * A shared function object with no parameters that does nothing.
 */
package flipboard.gui.section.item

internal object NoOpAction : () -> Unit {
    override fun invoke() {

    }
}
