/*
 * Callbacks through which each handler reports that a flow has started, a token on success, or an
 * error.
 */
package app.auth

import app.ads2.SignInManager.SignInMethod

internal interface SignInResultListener {
    fun onSignInStarted(method: SignInMethod)
    fun onSignInSuccess(service: String, token: String?, source: String?, serverUrl: String?)
    fun onSignInError(service: String, errorMessage: String?, errorCode: String?)
}
