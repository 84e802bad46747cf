package flipboard.gui.section

/**
 * List item with an icon, a name and an optional description that runs an action when clicked.
 */
class ActionListItem(
        private val actionName: String,
        private val actionDescription: String?,
        private val actionIconResId: Int,
        private val doAction: () -> Unit
) : ViewTypedItem(1) {

    fun getActionDescription(): String? {
        return actionDescription
    }

    fun getActionIconResId(): Int {
        return actionIconResId
    }

    fun getActionName(): String {
        return actionName
    }

    fun getDoAction(): () -> Unit {
        return doAction
    }
}
