/*
 * Signs in with facebook. When a_2.e() yields a non-null value whose n() is false, its l() is
 * passed as the token straight away. Otherwise a callback is registered on callbackManager through
 * d0_2.c() and the flow starts with the configured read permissions. Activity results reach that
 * callback only through handleActivityResult.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import onboarding.LoginHelper.SignInMethod
import flipboard.service.ConfigHolder
import ia.d0_2
import ia.f0_2
import j9.a_2
import j9.m_2
import j9.o_2
import j9.r_2

internal class FacebookSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {
    private val callbackManager: m_2 = m_2.a_2.a()

    override fun start(activity: Activity) {
        val accessToken = a_2.e()
        if (accessToken != null && !accessToken.n()) {
            resultListener.onSignInSuccess("facebook", accessToken.l(), null, null)
        } else {
            d0_2.c().o(callbackManager, object : o_2<f0_2> {
                override fun onSuccess(loginResult: f0_2) {
                    val tokenString = loginResult.a().l()
                    resultListener?.onSignInSuccess("facebook", tokenString, null, null)
                }

                public override fun a() {
                    resultListener?.onSignInStarted(SignInMethod.facebook)
                }

                public override fun b(exception: r_2) {
                    resultListener?.onSignInError("facebook", null, exception.message)
                }
            })
            // The read permissions come from one comma-separated config string, and split does not
            // trim. For example "a,b" gives ["a","b"], but "a, b" gives ["a"," b"].
            d0_2.c().k(activity, ConfigHolder.getConfig().getFacebookSingleSignOnReadPermissions().split(','))
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns callbackManager's answer, so SignInManager keeps offering the result to later
        // handlers when this one does not claim it.
        return callbackManager.a(requestCode, resultCode, data)
    }
}
