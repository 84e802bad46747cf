/*
 * Text field that checks its contents with a list of validators and swaps hints on a parent
 * TextInputLayout as focus changes. setHints must be called for the hint swapping to happen,
 * because it installs the focus listener. addValidator adds checks, and validate runs them in the
 * order they were added.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class FLTextInputEditText : TextInputEditText {
    private val validators: MutableList<InputValidator> = ArrayList()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * When the field has focus, the layout shows the short label, and the field's own hint becomes
     * a single space so the long text is hidden. When focus leaves an empty or blank field, the
     * label is blanked and the long hint comes back inside the field.
     */
    private fun onFocusChange(parentLayout: TextInputLayout, shortHint: String,
                                     editText: FLTextInputEditText, longHint: String, v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            parentLayout.hint = shortHint
            editText.hint = " "
        } else {
            val editable = editText.text
            if (editable == null || editable.isBlank()) {
                parentLayout.hint = " "
            } else {
                parentLayout.hint = shortHint
            }
            editText.hint = longHint
        }
    }

    fun addValidator(validator: InputValidator): FLTextInputEditText {
        validators.add(validator)
        return this
    }

    fun setHints(parentLayout: TextInputLayout, shortHint: String, longHint: String) {
        hint = longHint
        onFocusChangeListener = OnFocusChangeListener { v: View?, hasFocus: Boolean ->
            onFocusChange(parentLayout, shortHint, this@FLTextInputEditText, longHint, v, hasFocus)
        }
    }

    /**
     * Only the first failing validator's message is shown. With no validators, or when all pass,
     * the error is cleared and the result is true.
     */
    fun validate(parentLayout: TextInputLayout? = null): Boolean {
        val s = text.toString()
        for (validator in validators) {
            if (!validator.isValid(s)) {
                parentLayout?.error = validator.errorMessage
                return false
            }
        }
        parentLayout?.error = null
        return true
    }

}
