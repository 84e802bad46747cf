/*
 * Builds a preferences screen of buttons, each of which opens a test dialog. onCreatePreferences
 * adds one category for an edit-text dialog, then calls addDialogPreferences five times. Each call
 * adds nine title/message categories through addDialogCategory, and each category holds seven
 * buttons. Every one of those clicks goes to showDialog, which builds either an
 * AlertDialogFragment or an AlertDialogBuilder dialog from whichever parts are non-null. The
 * edit-text path runs showEditTextValidationDialog and then showEditDialog, and
 * DialogActionListener decides on each button press whether that dialog closes.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads2.setTitleUpperCase
import dialog.AlertDialogBuilder
import app.animation.startCancelableShakeAnimation
import dialogs.AlertDialogFragment
import ui.dialog2.DialogBuilder
import dialog.DialogCallback
import app.util2.AndroidUtils
import app.validation.TextValidator
import flipboard.activities.FlipboardActivity
import flipboard.core.R

class DialogTestFragment : PreferenceFragmentCompat() {

    /**
     * Holds the builder rather than the dialog, because the edit text is fetched again through
     * dialogBuilder.editText() on every press.
     */
    class DialogActionListener internal constructor(private val dialogBuilder: DialogBuilder) : DialogCallback() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            // When the builder yields no edit text, neither branch below runs, so the press does
            // nothing and the dialog stays open.
            val et = dialogBuilder.editText()
            if (et != null) {
                // Close only when the input is valid, otherwise shake the field
                if (et.validate()) {
                    dialog.dismiss()
                } else {
                    // The dialog stays open while the field shakes, and pressing again runs
                    // validate() on whatever text is there by then.
                    startCancelableShakeAnimation(et).start()
                }
            }
        }

        override fun onNegativeButtonClicked(dialog: DialogFragment) {
            dialog.dismiss()
        }

        override fun onDismissed(dialog: DialogFragment) {
            // dialog.view is null when the fragment has no view, and then no keyboard call is
            // made; otherwise the root view goes to hideKeyboardForView.
            val view = dialog.view
            view?.also { AndroidUtils.hideKeyboardForView(it) }
        }
    }

    /**
     * The listener is built from the same builder it is attached to, so its positive handler reads
     * the edit text this builder owns; the dialog is shown under the tag "edit_dialog".
     */
    private fun showEditDialog(dialogBuilder: DialogBuilder, activity: FlipboardActivity) {
        dialogBuilder.title = "This is a test"
        dialogBuilder.isCancelable = false
        dialogBuilder.setPositiveButton(R.string.ok_button)
        dialogBuilder.setNegativeButton(R.string.cancel_button)
        dialogBuilder.setCallback(DialogActionListener(dialogBuilder))
        dialogBuilder.show(activity, "edit_dialog")
    }

    /**
     * Adds nine categories, one for each pairing of title (short, none, long) with message (none,
     * short, long), all sharing the same items, sequences and isDialogFragment. Each category
     * title appends categoryTitle, e.g. "Dialog with short title and no message: Single choice".
     */
    private fun addDialogPreferences(context: Context, screen: PreferenceScreen, categoryTitle: String?, items: Array<String>?, sequences: Array<String>?, isDialogFragment: Boolean) {
        addDialogCategory(context, screen, "Dialog with short title and no message: $categoryTitle", isDialogFragment, "This title is short", null, items, sequences)
        addDialogCategory(context, screen, "Dialog with short title and short message: $categoryTitle", isDialogFragment, "This title is short", "This message is short", items, sequences)
        // The long message is one phrase joined fifteen times, giving text far longer than a
        // single line.
        addDialogCategory(context, screen, "Dialog with short title and long message: $categoryTitle", isDialogFragment, "This title is short", "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long ", items, sequences)

        addDialogCategory(context, screen, "Dialog with no title and short message: $categoryTitle", isDialogFragment, null, "This message is short", items, sequences)
        addDialogCategory(context, screen, "Dialog with no title and long message: $categoryTitle", isDialogFragment, null, "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long ", items, sequences)
        addDialogCategory(context, screen, "Dialog with no title and no message: $categoryTitle", isDialogFragment, null, null, items, sequences)

        // The same long title string is reused in all three long-title categories.
        addDialogCategory(context, screen, "Dialog with long title and short message: $categoryTitle", isDialogFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is short", items, sequences)
        addDialogCategory(context, screen, "Dialog with long title and long message: $categoryTitle", isDialogFragment, "This title is long, it's for sure longer than the short title. Including this count", "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long " +
                "This message is long ", items, sequences)
        addDialogCategory(context, screen, "Dialog with long title and no message: $categoryTitle", isDialogFragment, "This title is long, it's for sure longer than the short title. Including this count", null, items, sequences)
    }

    /**
     * Sets up a multi-line field of at most 140 characters that capitalizes words and shows no
     * suggestions, adds LengthLimitFilter to its filters, and then hands the builder to
     * showEditDialog.
     */
    private fun showEditTextValidationDialog(activity: FlipboardActivity) {
        val dialogBuilder = DialogBuilder().apply {
            // The three InputType flags are combined with bitwise or, so all of them apply
            // together.
            setFlags(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            maxLength = 140
            isMultiline = true
            hint = "This is a test"
            // LengthLimitFilter uses the same 140 limit as maxLength and also refuses empty text.
            filters.add(LengthLimitFilter())
        }
        showEditDialog(dialogBuilder, activity)
    }

    /**
     * Adds a category titled categoryTitle with seven buttons, one for each non-empty set of
     * positive, negative and neutral buttons (2^3 - 1 = 7). Each click passes this category's
     * title, message, items and sequences to showDialog, with the unused button texts left null.
     */
    private fun addDialogCategory(context: Context, screen: PreferenceScreen, categoryTitle: String?, isDialogFragment: Boolean, title: String?, message: String?, items: Array<String>?, sequences: Array<String>?) {
        val category = PreferenceCategory(context)
        category.setTitle(categoryTitle)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // btn is reassigned for each button; every click lambda captures only the parameters, so
        // reassigning btn does not change earlier listeners.
        var btn = Preference(context)
        btn.setTitle("Dialog with positive button")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                "Positive", null, null, items,
                sequences)
            // Returning true reports the click as handled.
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with negative button")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                null, "Negative", null, items,
                sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with Neutral button")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                null, null, "Neutral", items,
                    sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with positive and negative")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                "Positive", "Negative", null, items,
                sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with positive and neutral")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                "Positive", null, "Neutral", items, sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with Negative and neutral")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                null, "Negative", "Neutral", items, sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)

        btn = Preference(context)
        btn.setTitle("Dialog with three buttons")
        btn.setOnPreferenceClickListener {
            showDialog(context, isDialogFragment, title, message,
                "Positive", "Negative", "Neutral", items, sequences)
            true
        }
        btn.setIconSpaceReserved(false)
        category.addPreference(btn)
    }

    /**
     * Sets only the parts whose argument is non-null, so a null title, message or button text
     * leaves that part of the dialog unset.
     */
    private fun showDialog(context: Context, isDialogFragment: Boolean, title: String?, message: String?, positiveButton: String?, negativeButton: String?, neutralButton: String?, items: Array<String>?, sequences: Array<String>?) {
        if (isDialogFragment) {
            // Fragment path: items become a list with index 0 preselected. sequences is not read
            // here, and onCreatePreferences passes sequences only with isDialogFragment false.
            val dialog = AlertDialogFragment()
            title?.also { dialog.title = it }
            message?.also { dialog.message = it }
            positiveButton?.also { dialog.positiveButtonText = it }
            negativeButton?.also { dialog.negativeButtonText = it }
            neutralButton?.also { dialog.neutralButtonText = it }
            items?.also { dialog.setItems(it, 0) }
            // Shown with no tag through parentFragmentManager, which requires this fragment to
            // still be attached when the preference is clicked.
            dialog.show(parentFragmentManager, null)
        } else {
            // Builder path: button listeners are null and choice listeners are empty lambdas, so
            // picks are not stored anywhere.
            val builder = AlertDialogBuilder(context)
            title?.also { builder.setTitleUpperCase(it) }
            message?.also { builder.setMessage(it) }
            positiveButton?.also { builder.setPositiveButton(positiveButton, null) }
            negativeButton?.also { builder.setNegativeButton(negativeButton, null) }
            neutralButton?.also { builder.setNeutralButton(neutralButton, null) }
            items?.also {
                builder.setSingleChoiceItems(it, 0) { _, _ -> }
            }
            sequences?.also {
                // Starts with every entry unchecked; for the three ChoiceItems.choices the checked
                // array is [false, false, false], the same length as the labels.
                builder.setMultiChoiceItems(it, it.map { false }.toBooleanArray()) { _, _, _ -> }
            }
            builder.show()
        }
    }

    /**
     * Accepts text only when it is non-empty and at most 140 characters long: 140 characters pass,
     * 141 fail, and isEmpty true fails on its own.
     */
    class LengthLimitFilter : TextValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length <= 140
        }
    }

    /**
     * Builds the whole screen in code and installs it only at the end, once the edit-text category
     * and all 45 generated categories are added.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val manager = preferenceManager
        // Sets the shared preferences file name on the manager before the screen is created from
        // it.
        manager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = manager.createPreferenceScreen(context)
        PreferenceCategory(context).let { editTextTests ->
            editTextTests.setTitle("Test validate edit text")
            editTextTests.setIconSpaceReserved(false)
            screen.addPreference(editTextTests)
            Preference(context).let { editTextDialogBtn ->
                editTextDialogBtn.setTitle("Dialog with edit text")
                editTextDialogBtn.setOnPreferenceClickListener {
                    // The cast throws if the host activity is not a FlipboardActivity, or if
                    // activity is null because the fragment is detached.
                    val activity = activity as FlipboardActivity
                    showEditTextValidationDialog(activity)
                    true
                }
                editTextDialogBtn.setIconSpaceReserved(false)
                editTextTests.addPreference(editTextDialogBtn)
            }
        }
        // Three builder-based runs: no list, a single-choice list, and a multi-choice list of
        // ChoiceItems.choices.
        addDialogPreferences(context, screen, "No choices", null, null, false)
        addDialogPreferences(context, screen, "Single choice", ChoiceItems.choices, null, false)
        addDialogPreferences(context, screen, "Multiple choice", null, ChoiceItems.choices, false)

        // Two fragment-based runs; there is no multi-choice run, since the fragment branch of
        // showDialog does not use sequences.
        addDialogPreferences(context, screen, "Dialog fragment with no choices", null, null, true)
        addDialogPreferences(context, screen, "Dialog fragment with single choices", ChoiceItems.choices, null, true)

        preferenceScreen = screen
    }
}
