/*
 * Pairs a button label with the action to run when it is clicked.
 */
package meldetor

internal data class AlertButtonConfig(val label: String, val onClick: () -> Unit)
