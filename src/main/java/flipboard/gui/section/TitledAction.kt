/*
 * Row data with view type 0: a title, an optional action name and a callback that does nothing
 * unless one is passed.
 */
package flipboard.gui.section

class TitledAction(
    val title: String?,
    val actionName: String? = null,
    val doAction: () -> Unit = NoOpAction
) : ViewTypedItem(0) {
    internal object NoOpAction : () -> Unit {
        override fun invoke() = Unit
    }
}
