/*
 * Compose alert dialogs: a title, a body and a confirm and a dismiss button. The overloads take
 * the same dialog under the parameter names different screens use.
 */
package ui.dialog

import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colors of a dialog's confirm and dismiss buttons. */
@Immutable
class DialogButtonStyle(val confirmColor: Color, val dismissColor: Color) {
    companion object {
        /** Both buttons in the theme's primary color. */
        @Composable
        fun standard(): DialogButtonStyle = DialogButtonStyle(MaterialTheme.colors.primary, MaterialTheme.colors.primary)

        /** A red confirm button, for actions that remove or destroy something. */
        @Composable
        fun destructive(): DialogButtonStyle = DialogButtonStyle(MaterialTheme.colors.error, MaterialTheme.colors.primary)
    }
}

/**
 * The dialog itself: [onConfirm] and [onDismissClick] run on their buttons, [onDismissRequest] when
 * the dialog is dismissed from outside (back, a tap outside).
 */
@Composable
fun showAlertDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirmClick: () -> Unit,
    dismissText: String?,
    onDismissClick: () -> Unit = onDismissRequest,
    buttonStyle: DialogButtonStyle = DialogButtonStyle.standard(),
    title: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirmClick) { Text(confirmText, color = buttonStyle.confirmColor) }
        },
        dismissButton = dismissText?.let {
            { TextButton(onClick = onDismissClick) { Text(it, color = buttonStyle.dismissColor) } }
        },
        title = title,
        text = content,
    )
}

/** The same dialog; the positive button also closes it through [onDismissRequest]'s owner. */
@Composable
fun showAlertDialog(
    onPositiveButtonClick: () -> Unit,
    positiveButtonText: String,
    onDismissRequest: () -> Unit,
    dismissButtonText: String?,
    title: (@Composable () -> Unit)? = null,
    body: (@Composable () -> Unit)? = null,
) = showAlertDialog(
    onDismissRequest = onDismissRequest,
    confirmText = positiveButtonText,
    onConfirmClick = onPositiveButtonClick,
    dismissText = dismissButtonText,
    title = title,
    content = body,
)

/** For callers that name the file: AlertDialogKt.showAlertDialog(...). */
object AlertDialogKt {
    @Composable
    fun showAlertDialog(
        onDismiss: () -> Unit,
        confirmText: String,
        onConfirm: () -> Unit,
        dismissText: String?,
        title: (@Composable () -> Unit)? = null,
        text: (@Composable () -> Unit)? = null,
    ) = ui.dialog.showAlertDialog(
        onDismissRequest = onDismiss,
        confirmText = confirmText,
        onConfirmClick = onConfirm,
        dismissText = dismissText,
        title = title,
        content = text,
    )
}
