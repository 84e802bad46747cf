package auth

import android.content.Intent
import app.ads2.SignInManager
import app.auth.SignInResultListener
import app.auth.SmartLockHelper
import flipboard.activities.FlipboardActivity
import app.auth.SignInManager as ServiceSignIn

/**
 * The sign-in buttons' side of the login screen: offers each outside service only when it is
 * available, starts its flow, hands activity results to it and passes the outcome to [callback].
 * It also reads and saves the user's password in the credential store.
 */
class LoginHelper(activity: FlipboardActivity, private val callback: LoginCallback) {

    private val serviceSignIn = ServiceSignIn(activity, object : SignInResultListener {
        override fun onSignInCancelled(method: SignInManager.SignInMethod) {
            // The services report a flow the user backed out of this way
            callback.onLoginCancelled(method)
        }

        override fun onSignInSuccess(service: String, token: String?, source: String?, serverUrl: String?) {
            if (token.isNullOrEmpty()) {
                callback.onServiceLoginFailed(service, null, "empty_token")
            } else {
                callback.onServiceTokenReceived(service, token, source, serverUrl)
            }
        }

        override fun onSignInError(service: String, errorMessage: String?, errorCode: String?) {
            callback.onServiceLoginFailed(service, errorMessage, errorCode)
        }
    })

    fun isGoogleEnabled(accessTokenRequestCode: Int): Boolean = serviceSignIn.initGoogle(accessTokenRequestCode)

    fun isFacebookEnabled(): Boolean = serviceSignIn.initFacebook()

    fun isTwitterEnabled(): Boolean = serviceSignIn.initTwitter()

    fun isSamsungEnabled(disclaimerRequestCode: Int, accessTokenRequestCode: Int): Boolean =
        serviceSignIn.initSamsung(disclaimerRequestCode, accessTokenRequestCode)

    /** Starts the sign-in with [method]; false when there is no network. */
    fun login(method: SignInManager.SignInMethod, inFirstLaunch: Boolean, isLoginOnly: Boolean, navFrom: String): Boolean =
        serviceSignIn.startSignIn(method, inFirstLaunch, isLoginOnly, navFrom)

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        serviceSignIn.handleActivityResult(requestCode, resultCode, data)

    /** Asks the credential store for a saved password; false when it can't be asked. */
    fun retrieveCredentials(userIntentWasLogin: Boolean, listener: SmartLockHelper.CredentialResultListener): Boolean =
        serviceSignIn.requestCredential(userIntentWasLogin, listener)

    /** Saves the password the user signed in with, then runs [onDone]. */
    fun handleLoginResult(credentials: SignInManager.Credentials?, onDone: () -> Unit) {
        serviceSignIn.saveCredential(credentials, onDone)
    }
}
