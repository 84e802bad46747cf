/*
 * Shows one of two fixed dialog messages, chosen by whether there are unsaved changes; the flag is
 * set at construction, so changing the text needs a new instance.
 */
package app.customfeed

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/** Displays the text of the dialog shown before exiting with pending changes. */
internal class ExitDialogContent(
    private val hasUnsavedChanges: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        showExitDialog()
    }

    @Composable
    fun showExitDialog() {
        Text(
            text = when (hasUnsavedChanges) {
                true -> "You have unsaved changes to your custom feed, do you want to save before you exit?"
                false -> "Your new custom feed is not yet created, do you want to create it before you exit?"
            },
        )
    }
}
