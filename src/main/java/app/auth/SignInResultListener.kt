/*
 * Callbacks through which each handler reports that the user cancelled a flow, a token on success,
 * or an error.
 */
package app.auth

import app.ads2.SignInManager.SignInMethod

internal interface SignInResultListener {
    fun onSignInCancelled(method: SignInMethod)
    fun onSignInSuccess(service: String, token: String?, source: String?, serverUrl: String?)
    fun onSignInError(service: String, errorMessage: String?, errorCode: String?)
}
