/*
 * Single-method callback that reports a selected integer value to a listener.
 */
package flipboard.gui

interface IntSelectionListener {

    fun onValueSelected(value: Int)
}
