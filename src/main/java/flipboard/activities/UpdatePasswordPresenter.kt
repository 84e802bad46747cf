/*
 * Builds the update-password screen for a generic activity host and checks the existing and new
 * password fields as the user types. The submit button is enabled only when both fields are filled
 * in and neither shows an error. Submitting, by click or by the keyboard's done or enter key, goes
 * through one method that checks the button state, shows a loading label and sends the
 * change-password request off the main thread. Results come back on the main thread: success hides
 * the keyboard, may save the credential and finishes the activity, while failure shows a toast and
 * restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.auth.FeatureFlags
import app.auth.SmartLockHelper
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager

class UpdatePasswordPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    /**
     * Resolved once at construction, so getTitle returns the same string for the presenter's
     * lifetime.
     */
    private val title = activity.getString(R.string.update_password)
    override fun getTitle(): String {
        return title
    }

    override fun getPageName(): String? {
        return tag
    }

    override fun getView(): View {
        return view
    }

    override fun isFullscreen(): Boolean {
        return super.isFullscreen()
    }

    override fun hasToolbar(): Boolean {
        return super.hasToolbar()
    }

    private val tag: String = "update_password"
    /**
     * Inflated without a parent; the findViewById fields below read from it, which works because
     * Kotlin initializes properties in declaration order.
     */
    @SuppressLint("InflateParams")
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    private val existingPasswordLayout: TextInputLayout = view.findViewById(R.id.update_password_existing_input_layout)
    private val existingPasswordInput: EditText = view.findViewById<EditText>(R.id.update_password_existing)
    private val newPasswordLayout: TextInputLayout = view.findViewById(R.id.update_password_new_input_layout)
    private val newPasswordInput: EditText = view.findViewById<EditText>(R.id.update_password_new)
    private val submitButton: IconButton = view.findViewById(R.id.update_password_button)
    private val disabledBackgroundColor = AndroidUtils.getColorById(activity, R.color.gray_medium)
    private val enabledBackgroundColor = AndroidUtils.getColorById(activity, R.color.brand_red)
    private val enabledTextColor = AndroidUtils.getColorById(activity, R.color.white)
    private val disabledTextColor = AndroidUtils.getColorById(activity, R.color.white_30)
    /**
     * The SmartLock helper exists only when FeatureFlags reports it available; when it is null,
     * credentials are not saved and a successful change finishes the activity at once.
     */
    private val helper = if (FeatureFlags.isAvailable(activity)) {
        SmartLockHelper(activity)
    } else {
        null
    }
    init {
        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        // This message is formatted once with the configured minimum, while the new-password
        // watcher reads the minimum again on every change for its length comparison.
        val minLengthInfo = activity.getString(R.string.password_minimum_length_info_format, ConfigSettingStore.getConfig().passwordMinLength)

        existingPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val password = s.toString()
                // Blank input, including whitespace only, shows the required message; any
                // non-blank text clears the error.
                existingPasswordLayout.error = if (password.isBlank()) reasonRequired else null
            }
        })

        newPasswordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val newPassword = s.toString()
                // Example with a minimum of 8: three spaces give the required message, "abc12"
                // gives the minimum-length message, and "abcdefgh" gives no error.
                val error = when {
                    newPassword.isBlank() -> reasonRequired
                    newPassword.length < ConfigSettingStore.getConfig().passwordMinLength -> minLengthInfo
                    else -> null
                }
                newPasswordLayout.error = error
            }
        })

        // Added to both fields after the error watchers, so the error state it reads is already
        // updated for this change, because a text view notifies watchers in the order they were
        // added.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val bothPasswordsFilledIn = !existingPasswordInput.text.isBlank() && !newPasswordInput.text.isBlank()
                val anyInputErrors = existingPasswordLayout.error != null || newPasswordLayout.error != null
                val enabled = bothPasswordsFilledIn && !anyInputErrors
                updateButtonState(enabled)
            }
        }
        existingPasswordInput.addTextChangedListener(textWatcher)
        newPasswordInput.addTextChangedListener(textWatcher)

        val editorActionListener = TextView.OnEditorActionListener { v, actionId, event -> handleEditorAction(v, actionId, event) }
        existingPasswordInput.setOnEditorActionListener(editorActionListener)
        newPasswordInput.setOnEditorActionListener(editorActionListener)
        submitButton.setOnClickListener { handleSubmitClick(it) }
        // Starts disabled because both fields begin empty and no text change has fired yet.
        updateButtonState(false)
    }

    /**
     * Returns true only when it submitted, which consumes the key event; otherwise the editor's
     * default handling runs.
     */
    private fun handleEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val isDonePress = actionId== EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
        // Only errors are checked here, not emptiness, so empty fields with no error yet still
        // reach submitPasswordChange, which then stops at the disabled-button check.
        val canSubmitPassword = isDonePress && existingPasswordLayout.error == null && newPasswordLayout.error == null
        if (canSubmitPassword) {
            submitPasswordChange()
        }
        return canSubmitPassword
    }

    private fun handleSubmitClick(view: View) = submitPasswordChange()

    private fun submitPasswordChange() {
        // The button state is the single gate shared by the click and keyboard paths, so a
        // disabled button blocks both.
        if (!submitButton.isEnabled || !submitButton.isClickable) {
            return
        }

        submitButton.showLoading(activity.getString(R.string.updating_account))
        val newPassword = newPasswordInput.text.toString()

        val observable = FlipboardManager.instance
                .accountService
                .flapClient
                .changePassword(existingPasswordInput.text.toString(), newPassword)

        // The request runs on the IO thread and its callbacks on the main thread, where views and
        // toasts can be touched; subscribing with DisposableObserver starts it, and all result
        // handling is in doOnNext and doOnError.
        observable.subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext(Consumer {
                    if (it.success) {
                        AndroidUtils.hideKeyboardForView(newPasswordInput)
                        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
                        // Falls back to the screen name when the flipboard account has no email;
                        // with neither, the credential is not saved.
                        val email = account?.email ?: account?.screenname
                        // save credential and then finish on callback if possible, else finish now
                        if (helper != null && email != null) {
                            // Here the activity finishes only from the save callback, not right
                            // away.
                            helper.saveCredential(activity, email, newPassword) { activity.finish() }
                        } else {
                            activity.finish()
                        }
                    } else {
                        var errorMessage = it.errormessage
                        // A missing connection overrides the server's message; otherwise a null or
                        // blank server message falls back to the generic failure title.
                        if (!FlipboardManager.instance.networkManager.isConnected()) {
                            errorMessage = activity.getString(R.string.network_not_available)
                        } else if (errorMessage == null || errorMessage.isBlank()) {
                            errorMessage = activity.getString(R.string.updateaccount_failed_title)
                        }
                        AndroidUtils.showShortToast(activity, errorMessage)
                        // Restoring the button lets the user retry; on success it stays in loading
                        // state while the activity finishes.
                        submitButton.hideLoading()
                    }
                })
                .doOnError(Consumer {
                    // Stream errors get the same connection check, but there is no server message
                    // to show.
                    val errorMessage = if (!FlipboardManager.instance.networkManager.isConnected()) {
                        activity.getString(R.string.network_not_available)
                    } else {
                        activity.getString(R.string.updateaccount_failed_title)
                    }
                    AndroidUtils.showShortToast(activity, errorMessage)
                    submitButton.hideLoading()
                })
                .subscribe(DisposableObserver())
    }

    /**
     * Sets the enabled state and the colors together, so the button's look matches whether
     * submitPasswordChange will proceed.
     */
    private fun updateButtonState(enabled: Boolean) {
        submitButton.setEnabled(enabled)
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }
}
