/*
 * Small helpers: dismiss a snackbar only while it is visible, and set an alert dialog title in
 * upper case, taken from a string or a resource id.
 */
package app.ads2

import dialog.AlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

/**
 * Dismisses the snackbar if it is currently shown.
 */
fun Snackbar.dismissIfShown() {
    if (isShown) {
        dismiss()
    }
}

fun AlertDialogBuilder.setTitleResource(titleId: Int): AlertDialogBuilder {
    return setTitleUpperCase(context.getString(titleId))
}

fun AlertDialogBuilder.setTitleUpperCase(title: String): AlertDialogBuilder {
    // The text is upper-cased with the device's default locale, so the result can differ between
    // locales.
    return setTitle(title.uppercase(Locale.getDefault()))
}
