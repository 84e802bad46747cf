/*
 * Wraps the Google Sign-In client for a FragmentActivity. start signs out any cached account, then
 * launches the sign-in intent under requestCodeSsoAccessToken. handleActivityResult turns the
 * returned account's server auth code into a success or an error on resultListener. Credential
 * retrieval and saving come from SmartLockHelper, which this class extends. The client is built
 * lazily on first use, so its options, including the YouTube scope, are fixed by the authScope
 * passed at construction.
 */
package app.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.ads2.SignInManager.SignInMethod
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

/**
 * Handle Google+ SSO.
 */
internal class FeatureFlags(private val activity: FragmentActivity,
                                      private val authScope: AuthScope,
                                      private val requestCodeSsoAccessToken: Int,
                                      private val resultListener: SignInResultListener) : SmartLockHelper(activity), SignInHandler {
    /**
     * SignInOnly requests email, profile and a server auth code. YouTube requests the same plus
     * the read-only YouTube scope.
     */
    internal enum class AuthScope {
        SignInOnly, YouTube
    }

    private val signInClient: GoogleSignInClient by lazy {
        // Passing true as the second argument forces a code that can be exchanged for a refresh
        // token on each sign-in, not only the first.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode("<GOOGLE_SERVER_CLIENT_ID>", true)
                .apply {
                    if (authScope == AuthScope.YouTube) {
                        requestScopes(Scope("https://www.googleapis.com/auth/youtube.readonly"))
                    }
                }
                .build()
        GoogleSignIn.getClient(activity, gso)
    }

    /**
     * Sign out any previous account, then launch the Google sign in intent.
     */
    override fun start(activity: Activity) {
        // Signing out first stops the intent from silently reusing the last account. The intent is
        // launched only after sign-out completes.
        signOut {
            activity.startActivityForResult(getClient().signInIntent, requestCodeSsoAccessToken)
        }
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only the sign-in request code is claimed. Any other code returns false so SignInManager
        // can offer it to other handlers.
        if (requestCode != this.requestCodeSsoAccessToken) {
            return false
        }

        // Result codes other than OK and CANCELED are still claimed, and they produce no callback.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // A failed task is never unwrapped, so it ends as empty_token rather than as a
                    // status string. The catch maps an ApiException's status code to its name.
                    val account = if (task.isSuccessful) task.getResult(ApiException::class.java) else null
                    if (account?.serverAuthCode != null) {
                        // The "authCode" source marks the token as a server auth code.
                        resultListener?.onSignInSuccess("googleplus", account.serverAuthCode, "authCode", null)
                    } else {
                        resultListener?.onSignInError("googleplus", null, "empty_token")
                    }
                } catch (e: ApiException) {
                    resultListener?.onSignInError("googleplus", null, GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                }

                // Sign out again once the result has been handled.
                signOut()
            }
            Activity.RESULT_CANCELED -> {
                resultListener?.onSignInCancelled(SignInMethod.google)
            }
        }
        return true
    }

    private fun getClient(): GoogleSignInClient {
        return signInClient
    }

    private fun signOut(onComplete: (() -> Unit)? = null) {
        // Sign-out is requested only when a signed-in account is cached. Otherwise onComplete runs
        // synchronously.
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            getClient().signOut().addOnCompleteListener { task ->
                onSignOutComplete(onComplete, task)
            }
        } else {
            onComplete?.invoke()
        }
    }

    /**
     * The task is not inspected, so onComplete runs whether sign-out succeeded or failed.
     */
    private fun onSignOutComplete(onComplete: (() -> Unit)?, task: Task<Void>) {
        onComplete?.invoke()
    }

    companion object {
        // Check whether Google Play Services is available. Used to determine whether to offer G+ sign in.
        fun isAvailable(context: Context): Boolean {
            // Any status other than SUCCESS, including one that requires an update, counts as
            // unavailable.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }
}
