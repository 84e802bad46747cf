/*
 * Routes a checked state into the first flag of a two-flag callback; the second flag is always
 * false.
 */
package flipboard.gui.section

class FirstBooleanCallback(private val callback: (isFirst: Boolean, isSecond: Boolean) -> Unit) : (Boolean) -> Unit {

    override fun invoke(isChecked: Boolean) {
        callback(isChecked, false)
    }
}
