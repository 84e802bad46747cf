/*
 * Presents a change-email screen: it inflates its own layout, shows the signed-in account's email,
 * and re-checks the new-email and password fields on every edit. A shared watcher then enables the
 * submit button only while both fields are filled and error-free. A click or a keyboard submit
 * action calls updateAccount on an IO thread and handles the reply on the main thread. On success
 * it refreshes the user's services, may hand the credentials to SmartLockHelper, and finishes the
 * activity; on failure it shows a toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.auth.FeatureFlags
import app.auth.SmartLockHelper
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardApp
import io.reactivex.rxjava3.core.Observable
import rx.DisposableObserver

class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    private val title: String = activity.getString(R.string.change_email)
    override fun getTitle(): String = title
    override fun getPageName(): String = "change_email"

    /**
     * Inflated with a null root because the host attaches the view later through getView; no
     * parent exists while the constructor runs.
     */
    @SuppressLint("InflateParams")
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.change_email, null)

    private val currentEmailView: TextView = rootView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = rootView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailInput: TextView = rootView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = rootView.findViewById(R.id.change_email_password_input_layout)
    private val passwordInput: TextView = rootView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = rootView.findViewById(R.id.change_email_button)

    private val grayColor = AndroidUtils.getColorById(activity, R.color.gray_medium)
    private val redColor = AndroidUtils.getColorById(activity, R.color.brand_red)
    private val whiteColor = AndroidUtils.getColorById(activity, R.color.white)
    private val white30Color = AndroidUtils.getColorById(activity, R.color.white_30)
    /**
     * Null when the feature flag is unavailable, in which case a successful update finishes the
     * activity without saving any credential.
     */
    private val loginHelper: SmartLockHelper? = if (FeatureFlags.isAvailable(activity)) SmartLockHelper(activity) else null
    /**
     * Read once at construction and used both for display and for rejecting an unchanged address;
     * it may be null, and then no input can equal it.
     */
    private val currentEmail = FlipboardApp.instance.currentUser.getAccount("flipboard")?.email

    init {
        currentEmailView.text = currentEmail

        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        val reasonInvalidEmail = activity.getString(R.string.fl_account_reason_invalid_email)

        newEmailInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val s = editable.toString()
                newEmailLayout.error = when {
                    s.isBlank() -> reasonRequired
                    !Patterns.EMAIL_ADDRESS.matcher(s).matches() -> reasonInvalidEmail
                    s == currentEmail -> reasonInvalidEmail
                    else -> null
                }
            }
        })

        passwordInput.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                passwordLayout.error = if (editable.toString().isBlank()) reasonRequired else null
            }
        })

        // Registered after the two validation watchers, so by the time it runs the error fields
        // already reflect the latest text.
        val submitStateWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // The isBlank checks are needed because an untouched field has no error yet; for
                // example, a valid email with an empty, never-edited password leaves both errors
                // null but must stay disabled.
                val shouldEnable = !newEmailInput.text.isBlank() && !passwordInput.text.isBlank() && newEmailLayout.error == null && passwordLayout.error == null
                applySubmitState(shouldEnable)
            }
        }
        newEmailInput.addTextChangedListener(submitStateWatcher)
        passwordInput.addTextChangedListener(submitStateWatcher)

        // Submit on the IME "done" action or a hardware enter key, once both inputs are valid
        val editorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            val shouldSubmit =
                !newEmailInput.text.isBlank() && !passwordInput.text.isBlank() && newEmailLayout.error == null && passwordLayout.error == null && (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
            if (shouldSubmit) {
                submitEmailChange()
            }
            // Returning true consumes the action; returning false leaves the default editor
            // handling, such as moving focus, in place.
            shouldSubmit
        }
        newEmailInput.setOnEditorActionListener(editorActionListener)
        passwordInput.setOnEditorActionListener(editorActionListener)

        submitButton.setOnClickListener { submitEmailChange() }

        // Starts disabled because no watcher has fired yet and both fields are empty.
        applySubmitState(false)
    }

    private fun submitEmailChange() {
        // Editor actions and clicks both route here, so this check gates both paths on the
        // button's clickable state.
        if (!submitButton.isClickable) {
            return
        }

        AndroidUtils.hideKeyboardForView(rootView)

        submitButton.showLoading(activity.getString(R.string.updating_account))
        // Captured before the request so the same password can be passed to the credential saver
        // after the reply arrives.
        val password = passwordInput.text.toString()
        val observer: Observable<UserInfo> = FlipboardApp.instance
            .accountService
            .userService()
            .updateAccount(newEmailInput.text.toString(), password)
        observer
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnNext { response ->
                if (response.success) {
                    FlipboardApp.instance.currentUser.updateServices(response.myServices)
                    val account = FlipboardApp.instance.currentUser.getAccount("flipboard")
                    // Falls back to the screen name when the refreshed account has no email; with
                    // neither, no credential is saved.
                    val username = account?.email ?: account?.screenname
                    if (loginHelper != null && username != null) {
                        // Finishing is passed as the callback rather than done right away, so it
                        // depends on saveCredential invoking it.
                        loginHelper.saveCredential(activity, username, password) { activity.finish() }
                    } else {
                        activity.finish()
                    }
                } else {
                    var errormessage = response.errormessage
                    // An offline device overrides any server message; a blank or missing message
                    // falls back to a generic failure title.
                    if (!FlipboardApp.instance.networkManager.isNetworkAvailable) {
                        errormessage = activity.getString(R.string.network_not_available)
                    } else if (errormessage == null || errormessage.isBlank()) {
                        errormessage = activity.getString(R.string.updateaccount_failed_title)
                    }
                    AndroidUtils.showShortToast(activity, errormessage)
                    submitButton.hideLoading()
                }
            }
            .doOnError {
                // Errors thrown by the request get the same toast and button reset as a
                // server-side failure, minus any server message.
                val errormessage = if (!FlipboardApp.instance.networkManager.isNetworkAvailable) {
                    activity.getString(R.string.network_not_available)
                } else {
                    activity.getString(R.string.updateaccount_failed_title)
                }
                AndroidUtils.showShortToast(activity, errormessage)
                submitButton.hideLoading()
            }
            .subscribe(DisposableObserver())
    }

    /**
     * Enabled uses white text on a red tint, and disabled uses 30% white text on a gray tint.
     */
    private fun applySubmitState(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(whiteColor)
            submitButton.setBackgroundTintColor(redColor)
        } else {
            submitButton.setTextColor(white30Color)
            submitButton.setBackgroundTintColor(grayColor)
        }
    }

    override fun getView(): View = rootView

}
