/*
 * Runs a two-step activity flow. start opens AccountView in disclaimer mode under
 * requestCodeDisclaimerAgreement, and an accepted disclaimer then launches a token request under
 * requestCodeAccessToken. handleActivityResult tells the steps apart only by request code and
 * reports the outcome on resultListener. On success it passes the access token and an API server
 * URL normalized to https. Availability needs both the config flag and the com.osp.app.signin
 * package.
 */
package app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.ads2.SignInManager.SignInMethod
import app.util.AgentInfoHolder
import flipboard.core.R
import flipboard.service.ConfigSettingStore

/**
 * Handle Samsung sign in.
 */
internal class SamsungSignInHandler(
        private val requestCodeDisclaimerAgreement: Int,
        private val requestCodeAccessToken: Int,
        private val resultListener: SignInResultListener) : SignInHandler {
    override fun start(activity: Activity) {
        val disclaimerIntent = Intent().apply {
            // setClassName returns the same Intent, so the extras in this nested apply land on
            // disclaimerIntent.
            setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView").apply {
                putExtra("client_id", "<SAMSUNG_CLIENT_ID>")
                putExtra("account_mode", "AGREE_TO_DISCLAIMER")
                putExtra("OSP_VER", "OSP_02")
            }
        }
        activity.startActivityForResult(disclaimerIntent, requestCodeDisclaimerAgreement)
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == requestCodeDisclaimerAgreement) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Agreement counts only when the extra is present and true. A null data or a
                    // missing extra reports need_agree_to_disclaimer with a localized message.
                    if (data?.getBooleanExtra("is_agree_to_disclaimer", false) == true) {
                        val accessTokenIntent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN").apply {
                            putExtra("client_id", "<SAMSUNG_CLIENT_ID>")
                            // Requests the server URLs and login id details along with the token,
                            // but only api_server_url is read back below.
                            putExtra("additional", arrayOf("api_server_url", "auth_server_url", "login_id", "login_id_type"))
                        }
                        activity.startActivityForResult(accessTokenIntent, requestCodeAccessToken)
                    } else {
                        resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_need_authorize_flipboard), "need_agree_to_disclaimer")
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(SignInMethod.samsung)
                }
                else -> {
                    // Any disclaimer result other than OK or CANCELED is reported as not being
                    // logged in to the account.
                    resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_not_logged_in_samsung), "not_logged_in_to_samsung_account")
                }
            }
            // The disclaimer result is claimed whatever its outcome.
            return true
        }

        if (requestCode == requestCodeAccessToken) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val accessToken = data?.getStringExtra("access_token")
                    if (accessToken != null) {
                        val apiServerUrl = data?.getStringExtra("api_server_url").let {
                            if (it != null && !it.startsWith("http")) "https://$it" else it
                        }
                        resultListener.onSignInSuccess("samsung", accessToken, null, apiServerUrl)
                    } else {
                        resultListener.onSignInError("samsung", null, "empty_token")
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener?.onSignInCancelled(SignInMethod.samsung)
                }
            }
            // Unlike the disclaimer step, result codes other than OK and CANCELED are claimed here
            // with no callback.
            return true
        }

        return false
    }

    companion object {
        // Check whether Samsung sign in is available.
        fun isAvailable(context: Context): Boolean {
            // Both conditions must hold: the config flag is enabled, and the package whose
            // AccountView start opens is installed.
            return ConfigSettingStore.getConfig().getEnableSamsungSso() && AgentInfoHolder.isAppInstalled(context, "com.osp.app.signin")
        }
    }
}
