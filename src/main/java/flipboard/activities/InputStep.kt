package flipboard.activities

import androidx.annotation.StringRes
import flipboard.core.R

/**
 * The steps of the e-mail screen of [AccountLoginActivity]: first the e-mail address or username,
 * then the password of an existing account or a new one. Each step has its own texts; only a new
 * password must have the configured minimum length.
 */
enum class InputStep(
    @StringRes val headerTextResId: Int,
    @StringRes val subheaderTextResId: Int,
    @StringRes val buttonTextResId: Int,
    val enforcePasswordCharacterLimit: Boolean,
) {
    INPUT_EMAIL(R.string.fl_account_create_button_title, R.string.fl_account_signup_subheader, R.string.next_button, false),
    INPUT_EMAIL_LOGIN_ONLY(R.string.login_button, R.string.fl_account_login_subheader, R.string.next_button, false),
    INPUT_PASSWORD_LOGIN(R.string.login_button, R.string.fl_account_login_subheader, R.string.login_button, false),
    INPUT_PASSWORD_SIGNUP(R.string.fl_account_create_button_title, R.string.fl_account_signup_subheader, R.string.fl_account_create_button_title, true),
}
