package auth

import app.ads2.SignInManager

/**
 * What a screen hears back from a sign-in with an outside service (Google, Facebook, Twitter,
 * Samsung): the user cancelled, the service gave a token to sign in to the app with, or it failed.
 */
interface LoginCallback {
    fun onLoginCancelled(signInMethod: SignInManager.SignInMethod)

    fun onServiceTokenReceived(serviceId: String, token: String, accessTokenSecret: String?, expirationDateString: String?)

    fun onServiceLoginFailed(serviceId: String, errorMessage: String?, errorCode: String?)
}
