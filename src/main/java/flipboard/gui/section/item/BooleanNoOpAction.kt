/*
 * A shared function object that accepts a Boolean and does nothing.
 */
package flipboard.gui.section.item

internal object BooleanNoOpAction : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
