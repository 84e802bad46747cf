/*
 * Signs in with facebook. When the current access token exists and has not expired, its token is
 * passed on straight away. Otherwise a callback is registered on callbackManager through the
 * LoginManager and the flow starts with the configured read permissions. Activity results reach that
 * callback only through handleActivityResult.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import app.ads2.SignInManager.SignInMethod
import flipboard.service.ConfigHolder
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

internal class FacebookSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun start(activity: Activity) {
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken != null && !accessToken.isExpired) {
            resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val tokenString = loginResult.accessToken.token
                    resultListener?.onSignInSuccess("facebook", tokenString, null, null)
                }

                override fun onCancel() {
                    resultListener?.onSignInCancelled(SignInMethod.facebook)
                }

                override fun onError(exception: FacebookException) {
                    resultListener?.onSignInError("facebook", null, exception.message)
                }
            })
            // The read permissions come from one comma-separated config string, and split does not
            // trim. For example "a,b" gives ["a","b"], but "a, b" gives ["a"," b"].
            LoginManager.getInstance().logInWithReadPermissions(activity, ConfigHolder.getConfig().getFacebookSingleSignOnReadPermissions().split(','))
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns callbackManager's answer, so SignInManager keeps offering the result to later
        // handlers when this one does not claim it.
        return callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
