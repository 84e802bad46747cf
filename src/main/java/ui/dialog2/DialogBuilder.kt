/*
 * Hosts a single-line or multi-line text field inside an alert dialog fragment. Callers set the
 * public properties and listeners first, and onCreateDialog reads them once, when the dialog is
 * built. The edit text is held only between onCreateDialog and onDestroyView, and editText()
 * returns null outside that span.
 */
package ui.dialog2

import android.app.Dialog
import dialogs.AlertDialogFragment
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import flipboard.core.R
import flipboard.gui.FLEditText
import textinput.TextChangeListener
import validation.Validator

class DialogBuilder : AlertDialogFragment() {

    private var editText: FLEditText? = null

    fun editText() = editText

    var inputType: Int? = null
    var maxCharacters: Int? = null
    var singleLine: Boolean = false
    var hint: CharSequence? = null
    var text: CharSequence? = null

    val choiceListeners = mutableListOf<TextChangeListener>()

    var maxLines: Int? = null

    /** Rules the text is checked against (FLEditText.validate). */
    val filters = mutableListOf<Validator>()

    /** The same as [maxCharacters]. */
    var maxLength: Int?
        get() = maxCharacters
        set(value) { maxCharacters = value }

    /** The opposite of [singleLine]. */
    var isMultiline: Boolean
        get() = !singleLine
        set(value) { singleLine = !value }

    /** Sets the input type flags ([inputType]). */
    fun setFlags(flags: Int) {
        inputType = flags
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val customDialogView = View.inflate(
            activity,
            R.layout.basic_edittext_dialog,
            null
        )
        val editText = customDialogView.findViewById<FLEditText>(R.id.edit_text)
        this.editText = editText
        // The custom view is registered before super.onCreateDialog is called.
        setCustomView(customDialogView)

        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        this.inputType?.let {
            editText.setRawInputType(it)
        }

        this.maxCharacters?.let { editText.setMaxCharacters(it) }

        editText.setSingleLine(singleLine)

        this.hint?.let { editText.setHint(it) }

        // Moves the cursor past the preset text, so "abc" puts the caret at index 3.
        this.text?.let {
            editText.setText(it)
            editText.setSelection(it.length)
        }

        // The list is never cleared, so every rebuild of the dialog attaches all listeners again.
        choiceListeners.forEach { editText.addTextChangeListener(it) }

        filters.forEach { editText.addValidator(it) }

        this.maxLines?.let { editText.setMaxLines(it) }

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
    }
}
