/*
 * Stores overrides for GAM ad unit IDs, a pre-roll unit ID and an FLCPM value as properties backed
 * by preferences in settingsPrefs, and shows three dialogs that edit them. Each dialog inflates
 * the same single edit-text layout and writes its property only from a button callback. After a
 * write it calls the caller's callback so the caller can refresh. The pre-roll and FLCPM dialogs
 * skip that callback when the value is unchanged, and the custom-ID dialog skips it for
 * duplicates. getOverrideSummary reads the chosen unit ID and its name for display.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import dialog.AlertDialogBuilder
import flipboard.core.R
import app.util2.PreferenceDelegates
import app.util.lazyProperty
import app.util.nullIfBlank
import app.util.nullIfEmpty
import app.ads2.setTitleUpperCase

object AdOverrideSettings {
    /**
     * Each delegate is built inside lazyProperty from settingsPrefs and one key, and the public
     * vars below read and write through these delegates.
     */
    private val unitIdOverridePref =
        lazyProperty { PreferenceDelegates.stringPref(settingsPrefs, "pref_key_gam_unit_id_override") }
    private val unitIdOverrideNamePref =
        lazyProperty { PreferenceDelegates.stringPref(settingsPrefs, "pref_key_gam_unit_id_override_name") }
    private val prerollUnitIdOverridePref =
        lazyProperty { PreferenceDelegates.stringPref(settingsPrefs, "pref_key_preroll_ad_unit_id_override") }
    private val unitIdCustomOverridesPref =
        lazyProperty { PreferenceDelegates.stringSetPref(settingsPrefs, "pref_key_gam_unit_id_custom_overrides_set") }
    private val flcpmOverridePref =
        lazyProperty { PreferenceDelegates.stringPref(settingsPrefs, "pref_key_flcpm_override") }

    var unitIdOverride by unitIdOverridePref
    var unitIdOverrideName by unitIdOverrideNamePref
    var prerollUnitIdOverride by prerollUnitIdOverridePref
    /**
     * A set of strings, or null when nothing is stored; showCustomUnitIdDialog adds to it.
     */
    var unitIdCustomOverrides by unitIdCustomOverridesPref
    var flcpmOverride by flcpmOverridePref

    /**
     * Nulls are dropped first, and nullIfEmpty turns an empty list into null so the elvis supplies
     * the placeholder. Example: name "Test" and ID "/1/ad" give "Test\n/1/ad"; only an ID gives
     * just that ID; neither gives "(No override)".
     */
    fun getOverrideSummary() = listOfNotNull(unitIdOverrideName, unitIdOverride).nullIfEmpty()?.joinToString("\n") ?: "(No override)"

    fun showCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
        val v = View.inflate(context, R.layout.dialog_edit_text, null)
        val inputView = v.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Prefills the ID prefix; the next line moves the cursor past it so typing appends the
        // rest of the path.
        inputView.setText("/21709104563/", TextView.BufferType.EDITABLE)
        inputView.setSelection(inputView.text.length)
        val dialog = AlertDialogBuilder(context)
            .setTitleUpperCase("Enter custom GAM unit ID")
            .setView(v)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val value = inputView.text.toString().trim().replace(" ", "")
                // The typed value was trimmed and had every inner space removed, so " /a b/ "
                // becomes "/ab/". The stored set is copied into a mutable set, or a new
                // insertion-ordered set when none is stored, and the whole set is assigned back so
                // the delegate receives a new value.
                val currentSet = AdOverrideSettings.unitIdCustomOverrides?.toMutableSet() ?: linkedSetOf()
                // A duplicate leaves the set untouched and does not call onCustomUnitIdAdded.
                if (value !in currentSet) {
                    currentSet += value
                    AdOverrideSettings.unitIdCustomOverrides = currentSet
                    onCustomUnitIdAdded()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .create()
        // Set before show so the keyboard opens with the dialog; focus is requested once it is
        // showing.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        inputView.requestFocus()
    }

    fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
        val v = View.inflate(context, R.layout.dialog_edit_text, null)
        val et = v.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Asks for a numeric keyboard; the text is still read and stored as a string.
        et.setRawInputType(InputType.TYPE_CLASS_NUMBER)
        et.setText(flcpmOverride)
        // Preselects the current value so typing replaces it.
        et.selectAll()
        val dialog = AlertDialogBuilder(context)
            .setTitleUpperCase("Enter FLCPM override")
            .setView(v)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val newValue = et.text.toString().trim().nullIfBlank()
                // The text was trimmed and blank became null, so confirming an empty field clears
                // the override just as Remove does; the callback runs only when the value really
                // differs.
                if (flcpmOverride != newValue) {
                    flcpmOverride = newValue
                    onFlcpmOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                flcpmOverride = null
                // Remove calls the callback even when no override was set.
                onFlcpmOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        et.requestFocus()
    }

    fun showPrerollOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
        val v = View.inflate(context, R.layout.dialog_edit_text, null)
        val et = v.findViewById<EditText>(R.id.dialog_edit_text_input)
        // Same flow as the FLCPM dialog but with free text input; a null override leaves the field
        // empty.
        et.setText(prerollUnitIdOverride)
        et.selectAll()
        val dialog = AlertDialogBuilder(context)
            .setTitleUpperCase("Enter pre-roll ad override")
            .setView(v)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val newValue = et.text.toString().trim().nullIfBlank()
                // Blank input becomes null, and an unchanged value skips both the write and the
                // callback.
                if (prerollUnitIdOverride != newValue) {
                    prerollUnitIdOverride = newValue
                    onPrerollAdOverrideChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                prerollUnitIdOverride = null
                onPrerollAdOverrideChanged()
            }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        et.requestFocus()
    }
}
