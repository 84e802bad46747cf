/*
 * Reads and stores username/password pairs for sign-in through the androidx Credential Manager.
 * Both public methods build a request, then run the suspending Credential Manager call in a
 * coroutine on the given activity's lifecycle scope, so results arrive later through a listener or
 * callback rather than a return value. They share one lazily created client, built from the
 * constructor's activity, and one logger whose debug lines are written only while it is enabled.
 */
package app.auth

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.ads2.SignInManager
import flipboard.util.FlipLog
import kotlinx.coroutines.launch
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

open class SmartLockHelper(activity: FragmentActivity) {
    /**
     * Receives at most one call per retrieval: the credential on a password match, otherwise
     * onCredentialFailed.
     */
    interface CredentialResultListener {
        fun onCredentialRetrieved(credentials: SignInManager.Credentials)
        fun onCredentialFailed()
    }

    // Credential client for password sign-in, created on first use
    private val client: CredentialManager by lazy {
        // Built from the constructor's activity, not the one passed to each method, on the first
        // call of either method.
        CredentialManager.create(activity)
    }

    fun retrieveCredentials(activity: ComponentActivity, resultListener: CredentialResultListener) {
        // Only saved passwords are requested, so any other credential type returned falls to the
        // else branch below.
        val request = GetPasswordOption()
        val retrieveRequest = GetCredentialRequest(listOf(request))

        // If the lifecycle is destroyed before the call returns, the coroutine is cancelled;
        // cancellation is not a GetCredentialException, so then neither listener method runs.
        activity.lifecycleScope.launch {
            try {
                val credential = client.getCredential(activity, retrieveRequest).credential
                when (credential) {
                    is PasswordCredential -> {
                        if (smartLockLogger.isEnabled) {
                            // The tag is the shared FlipLog tag alone for the main logger,
                            // otherwise that tag followed by ": " and this logger's name.
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential success (for id: ${credential.id})")
                        }
                        // Only id and password come from the credential; the remaining Credentials
                        // fields are passed as null or true.
                        resultListener.onCredentialRetrieved(SignInManager.Credentials(credential.id, null, credential.password, null, true, true))
                    }
                    else -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential success, but cannot handle credential type: ${credential.type}")
                        }
                        resultListener.onCredentialFailed()
                    }
                }
            } catch (e: GetCredentialException) {
                // Every failure kind ends in onCredentialFailed; the branches differ only in the
                // logged message and whether the exception is attached.
                when (e) {
                    is GetCredentialCancellationException -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "user cancelled credential retrieval")
                        }
                        resultListener.onCredentialFailed()
                    }
                    is NoCredentialException -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential failure", e)
                        }
                        resultListener.onCredentialFailed()
                    }
                    else -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential failure", e)
                        }
                        resultListener.onCredentialFailed()
                    }
                }
            }
        }
    }

    /**
     * A failed save is only logged, so the caller cannot tell success from failure.
     */
    fun saveCredential(activity: ComponentActivity, id: String, password: String, onCredentialSaveComplete: () -> Unit) {
        val request = CreatePasswordRequest(id, password)

        activity.lifecycleScope.launch {
            try {
                client.createCredential(activity, request)
                if (smartLockLogger.isEnabled) {
                    Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                            "save credential success (for id: $id)")
                }
            } catch (e: CreateCredentialException) {
                if (smartLockLogger.isEnabled) {
                    Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                            "save credential failure", e)
                }
            }

            // Runs after success and after a CreateCredentialException alike; any other exception,
            // or cancellation of the lifecycle scope, skips it.
            onCredentialSaveComplete()
        }
    }

    companion object {
        /**
         * Shared by all instances.
         */
        private val smartLockLogger = FlipLog.getOrCreate("SmartLock")
    }
}
