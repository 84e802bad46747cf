/*
 * Checks a username as it is typed and shows the result as helper or error text. Each text change
 * runs checkValidity and onStateChanged at once. Text matching the full pattern is also debounced
 * by 500 ms and sent to the account service; a successful answer is kept in lastResponse and the
 * text is rechecked. checkValidity judges length, characters and that stored answer, and sets
 * hasValidInput for callers. Checking starts only once the view is inflated and has an EditText.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import com.jakewharton.rxbinding4.widget.textChanges
import observers.SimpleObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {
	/**
	 * Latest successful availability answer; it decides validity only while its username equals
	 * the current text.
	 */
	private var lastResponse: CheckUsernameResponse? = null
	/**
	 * Called after each recheck so the owner can read hasValidInput.
	 */
	var onStateChanged: () -> Unit = {}
	var hasValidInput = true
		private set

	/**
	 * Setting this rechecks at once, since it switches an empty field between optional and
	 * required.
	 */
	var allowEmptyInput = false
		set(shouldAllow) {
			field = shouldAllow
			checkValidity()
			onStateChanged.invoke()
		}

	private fun checkValidity(): Boolean {
		val username = editText?.text?.toString() ?: ""
		val response = lastResponse
		val hasValidInput: Boolean

		val helperTextRes: Int
		var isChecking = false

		// The user's own current username is accepted without length or server checks.
		if (username == FlipboardManager.instance.user.getUsernameForService("flipboard")) {
			hasValidInput = true

			helperTextRes = R.string.fl_account_username_status_current
		} else {
			val valid: Boolean
			val helperTextId: Int

			when {
				username.isEmpty() -> {
					if (allowEmptyInput) {
						valid = true
						helperTextId = R.string.optional
					} else {
						valid = false
						helperTextId = R.string.fl_account_reason_required
					}
				}
				// These bounds match usernamePattern: "ab" is too short, and a 16-character name
				// is too long.
				username.length < 3 -> {
					valid = false
					helperTextId = R.string.fl_account_reason_too_short
				}
				username.length > 15 -> {
					valid = false
					helperTextId = R.string.fl_account_reason_too_long
				}
				// Length 3 to 15 has passed here, so a failure means a character other than a
				// letter, digit or underscore.
				!isValidUsername(username) -> {
					valid = false
					helperTextId = R.string.fl_account_reason_invalid_characters
				}
				// A stored answer counts only for the exact name it was asked about: after an
				// answer for "bob", typing "bobb" falls through to checking.
				response != null && username == response.username -> {
					if (response.available) {
						valid = true
						helperTextId = R.string.fl_account_username_status_available
					} else {
						valid = false
						helperTextId = R.string.fl_account_reason_taken
					}
				}
				else -> {
					// The availability check for this name has not answered yet
					valid = false
					helperTextId = R.string.fl_account_username_status_checking
					isChecking = true
				}
			}

			hasValidInput = valid
			helperTextRes = helperTextId
		}

		// A pending check is shown as helper text, not as an error, even though hasValidInput is
		// false.
		showStatus(hasValidInput, helperTextRes, isChecking)
		this.hasValidInput = hasValidInput
		return hasValidInput
	}

	/**
	 * Valid or pending states go in the helper text and clear the error; failures go in the error
	 * and clear the helper text.
	 */
	private fun showStatus(isValid: Boolean, res: Int, isChecking: Boolean = false) {
		if (isValid || isChecking) {
			helperText = context.getString(res)
			error = null
		} else {
			helperText = null
			error = context.getString(res)
		}
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		val text = editText ?: return
		// Asks the keyboard for ASCII input, which matches the allowed character set.
		text.setImeOptions(EditorInfo.IME_FLAG_FORCE_ASCII)
		text.textChanges()
				.doOnNext {
					// Runs for every change before the filter, so local errors show without
					// waiting for the server.
					checkValidity()
					onStateChanged()
				}
				.filter { isValidUsername(it) }
				.debounce(500L, TimeUnit.MILLISECONDS)
				.flatMap { input ->
					FlipboardManager.instance.accountService.client
							.checkUsername(input.toString())
							.subscribeOnIoThread()
							.observeOnMainThread()
							// Ignore answers for text that has changed since the request
							.filter { response -> text.text.toString() == response.username }
							.doOnNext { response ->
								if (response.success) {
									// Failed answers are not stored, but the recheck below still
									// runs.
									lastResponse = response
								}

								checkValidity()
								onStateChanged()
							}
							.onErrorComplete()
				}
				.subscribe(SimpleObserver())
	}

	companion object {
		/**
		 * A whole name is 3 to 15 letters, digits or underscores; matches() requires the entire
		 * text to fit.
		 */
		private val usernamePattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
		private val partialUsernamePattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

		private fun isValidUsername(username: CharSequence): Boolean =
				!username.isBlank() &&
						usernamePattern.matcher(username)
								.matches()
	}
}
