package flipboard.login

import android.content.Intent

data class LoginResult(
    /**
     * Activity result code.
     */
    val resultCode: Int,
    /**
     * Represents whether the user has successfully logged in or created a new account and is ready to start using the
     * app.
     */
    val success: Boolean,
    /**
     * Indicates that the user has finished the login/signup screen and is ready to begin using the app.
     */
    val isSignUpOrLoginCompleted: Boolean,
    /**
     * True if the user signed into an existing account, false if they signed up for a new one.
     */
    val loggedIntoExistingAccount: Boolean,
    /**
     * Result data, if any.
     */
    val data: Intent?,
)
