/*
 * Validates a username typed into an editable field and shows the result as helper text, gray when
 * valid and red when not. validate() returns the verdict. A name counts as available only when
 * lastResponse holds a check for exactly the current text. Otherwise validate() returns false and
 * shows a gray checking message.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {
    private val colorGray: Int by lazy { context.getColor(flipboard.core.R.color.base_gray) }
    private val colorRed: Int by lazy { context.getColor(flipboard.core.R.color.base_red) }

    var onStateChanged: () -> Unit = {}

    private var lastResponse: CheckUsernameResponse? = null
    private var lastValid: Boolean = false

    /**
     * Changing this runs validate before onStateChanged, so the helper text is already updated
     * when the callback fires.
     */
    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged.invoke()
        }

    override fun validate(): Boolean {
        val username = text.toString()
        val response = lastResponse
        val currentUsername = FlipboardManager.instance.currentUser.getUsernameForService("flipboard")
        // Rules are tried in order and the first match wins. The user's own current name passes
        // before any length or character rule. Example: "ab" hits the too-short rule, while "ab c"
        // passes the length rules but fails the pattern.
        val valid = when {
            username == currentUsername ->
                true.also { showHelperText(true, flipboard.core.R.string.fl_account_username_status_current) }
            username.isEmpty() && allowEmptyInput ->
                true.also { showHelperText(true, flipboard.core.R.string.optional) }
            username.isEmpty() ->
                false.also { showHelperText(false, flipboard.core.R.string.fl_account_reason_required) }
            username.length < 3 ->
                false.also { showHelperText(false, flipboard.core.R.string.fl_account_reason_too_short) }
            username.length > 15 ->
                false.also { showHelperText(false, flipboard.core.R.string.fl_account_reason_too_long) }
            !matches(username) ->
                false.also { showHelperText(false, flipboard.core.R.string.fl_account_reason_invalid_characters) }
            // An availability answer is used only if it was for the exact text now shown. An
            // answer for other text falls through to the checking state.
            response != null && username == response.username -> {
                if (response.available) {
                    true.also { showHelperText(true, flipboard.core.R.string.fl_account_username_status_available) }
                } else {
                    false.also { showHelperText(false, flipboard.core.R.string.fl_account_reason_taken) }
                }
            }
            else ->
                false.also {
                    showHelperText(
                        isValid = false,
                        helperTextResId = flipboard.core.R.string.fl_account_username_status_checking,
                        overrideTextColor = colorGray,
                    )
                }
        }
        lastValid = valid
        return valid
    }

    /**
     * Sets the helper text to the given resource string.
     *
     * @param overrideTextColor if non-null, the color to use instead of the gray or red default.
     */
    private fun showHelperText(isValid: Boolean, helperTextResId: Int, overrideTextColor: Int? = null) {
        helperText = context.getString(helperTextResId)
        // The override wins over both defaults, which lets the checking state show gray while
        // still invalid.
        helperTextColor = overrideTextColor ?: if (isValid) colorGray else colorRed
    }

    companion object {
        /**
         * Matches a public facing username.
         */
        val USERNAME_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")

        /**
         * Less strict username pattern.
         */
        val LENIENT_USERNAME_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun matches(username: CharSequence): Boolean {
            // The pattern itself also requires 3 to 15 characters, so the length rules in validate
            // only give more specific messages.
            return !username.isBlank() && USERNAME_PATTERN.matcher(username).matches()
        }
    }
}
