/*
 * Holds at most one handler per sign-in method and routes start requests and activity results to
 * them. Only the init calls create handlers, so a caller must run them before startSignIn,
 * requestCredential or saveCredential, because each of those skips a handler that is still null.
 * Every handler shares the same resultListener, so outcomes reach the caller through it rather
 * than through return values here. Credential retrieval and saving go through the Google handler
 * alone.
 */
package app.auth

import android.content.Intent
import app.ads2.FirstLaunchUtil
import app.ads2.SignInManager as LoginHelper
import app.ads2.SignInManager.Credentials
import app.ads2.SignInManager.SignInMethod
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

internal class SignInManager(private val flipboardActivity: FlipboardActivity, private val resultListener: SignInResultListener) {

    private var googleHandler: FeatureFlags? = null
    private var facebookHandler: FacebookSignInHandler? = null
    private var twitterHandler: TwitterSsoAuthenticator? = null
    private var samsungHandler: SamsungSignInHandler? = null

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Offers the result to each initialized handler in the fixed order facebook, google,
        // twitter, samsung. Because any stops at the first handler that returns true, later
        // handlers never see a request code an earlier one claimed. With no handler initialized
        // this returns false.
        return listOf(facebookHandler, googleHandler, twitterHandler, samsungHandler)
            .filterNotNull()
            .any { it.handleActivityResult(flipboardActivity, requestCode, resultCode, data) }
    }

    /**
     * @return false if there is no network, otherwise true.
     */
    fun startSignIn(
        signInMethod: SignInMethod,
        inFirstLaunch: Boolean,
        loginOnly: Boolean,
        navFrom: String
    ): Boolean {
        // Picks the usage category by whether branch is enabled. The tap event is submitted before
        // the network check, so it is logged even when sign-in stops early.
        val usageEventTab = if (FlipboardManager.instance.isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch
        FirstLaunchUtil.submitTapEvent(inFirstLaunch, usageEventTab, navFrom, signInMethod)
        val hasNetwork = FirstLaunchUtil.checkNetworkAvailable(flipboardActivity)
        if (hasNetwork) {
            LoginHelper.trackDisplayError("no_network", signInMethod, loginOnly)
            return false
        }

        // When a method's handler is null, because its init was not run or returned false, nothing
        // starts here, yet the method still returns true. The flipboard method never starts a
        // handler.
        when (signInMethod) {
            SignInMethod.flipboard -> {
                // No SSO handler for Flipboard accounts
            }
            SignInMethod.google -> googleHandler?.start(flipboardActivity)
            SignInMethod.facebook -> facebookHandler?.start(flipboardActivity)
            SignInMethod.twitter -> twitterHandler?.start(flipboardActivity)
            SignInMethod.samsung -> samsungHandler?.start(flipboardActivity)
        }

        return true
    }

    /**
     * Initialize FacebookSignInHandler.
     *
     * @return true if the sign in method is available otherwise false.
     */
    fun initFacebook(): Boolean {
        // Always succeeds. A second call replaces the earlier handler, and results for the old
        // instance's callbackManager are then no longer routed.
        facebookHandler = FacebookSignInHandler(resultListener)
        return true
    }

    /**
     * Initialize the Google sign in handler.
     *
     * @param ssoAccessTokenRequestCode request code of obtaining Google access token.
     *
     * @return true if the sign in method is available otherwise false.
     */
    fun initGoogle(ssoAccessTokenRequestCode: Int): Boolean {
        // Creates the handler with SignInOnly scope only when Google Play services reports
        // success. Otherwise googleHandler keeps whatever value it had before.
        if (FeatureFlags.isAvailable(flipboardActivity)) {
            googleHandler = FeatureFlags(flipboardActivity, FeatureFlags.AuthScope.SignInOnly, ssoAccessTokenRequestCode, resultListener)
            return true
        }
        return false
    }

    /**
     * Initialize SamsungSignInHandler.
     *
     * @param disclaimerAgreementRequestCode request code of disclaimer agreement
     * @param accessTokenRequestCode request code of obtaining access token
     *
     * @return true if the sign in method is available otherwise false.
     */
    fun initSamsung(disclaimerAgreementRequestCode: Int, accessTokenRequestCode: Int): Boolean {
        // If the two request codes were equal, the disclaimer branch in SamsungSignInHandler would
        // always claim the result and the access-token branch would never run.
        if (SamsungSignInHandler.isAvailable(flipboardActivity)) {
            samsungHandler = SamsungSignInHandler(disclaimerAgreementRequestCode, accessTokenRequestCode, resultListener)
            return true
        }
        return false
    }

    /**
     * Initialize TwitterSsoAuthenticator.
     *
     * @return true if the sign in method is available otherwise false.
     */
    fun initTwitter(): Boolean {
        twitterHandler = TwitterSsoAuthenticator(resultListener)
        return true;
    }

    /**
     * Returns only whether a Google handler exists, not whether retrieval started. With no
     * handler, credentialResultListener is never called.
     */
    fun requestCredential(userIntentWasLogin: Boolean, credentialResultListener: SmartLockHelper.CredentialResultListener): Boolean {
        val isGoogleHandlerAvailable = (googleHandler != null)
        if (isGoogleHandlerAvailable) {
            if (FirstLaunchUtil.checkNetworkAvailable(flipboardActivity)) {
                LoginHelper.trackDisplayError("no_network", SignInMethod.flipboard, userIntentWasLogin)
            } else {
                googleHandler?.retrieveCredentials(flipboardActivity, credentialResultListener)
            }
        }
        return isGoogleHandlerAvailable
    }

    fun saveCredential(credentials: Credentials?, onCredentialSaveComplete: () -> Unit) {
        // With no Google handler or no credentials, the completion is invoked at once, so callers
        // still get the callback on this path.
        if (googleHandler != null && credentials != null) {
            googleHandler?.saveCredential(flipboardActivity, credentials.email, credentials.password, onCredentialSaveComplete)
        } else {
            onCredentialSaveComplete.invoke()
        }
    }
}
