/*
 * Routes a checked state into the second flag of a two-flag callback; the first flag is always
 * false.
 */
package flipboard.gui.section

class SecondBooleanCallback(private val callback: (isFirst: Boolean, isSecond: Boolean) -> Unit) : (Boolean) -> Unit {

    override fun invoke(isChecked: Boolean) {
        callback(false, isChecked)
    }
}
