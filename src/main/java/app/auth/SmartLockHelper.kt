package app.auth

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.ads2.SignInManager
import flipboard.util.FlipLog
import kotlinx.coroutines.launch
import v2.c1_2
import v2.e1_2
import v2.l_2
import v2.z0_2
import w2.k_2
import w2.m_2
import w2.n_2

class SmartLockHelper(activity: FragmentActivity) {
    interface CredentialResultListener {
        fun onCredentialRetrieved(credentials: SignInManager.Credentials)
        fun onCredentialFailed()
    }

    // Credential client for password sign-in, created on first use
    private val client: l_2 by lazy {
        l_2.a(activity)
    }

    fun retrieveCredentials(activity: ComponentActivity, resultListener: CredentialResultListener) {
        val request = c1_2()
        val retrieveRequest = z0_2(listOf(request))

        activity.lifecycleScope.launch {
            try {
                val credential = client.a(activity, retrieveRequest).a()
                when (credential) {
                    is e1_2 -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential success (for id: ${credential.b()})")
                        }
                        resultListener.onCredentialRetrieved(SignInManager.Credentials(credential.b(), null, credential.c(), null, true, true))
                    }
                    else -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "retrieve credential success, but cannot handle credential type: ${credential.a()}")
                        }
                        resultListener.onCredentialFailed()
                    }
                }
            } catch (e: m_2) {
                when (e) {
                    is k_2 -> {
                        if (smartLockLogger.isEnabled) {
                            Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                                    "user cancelled credential retrieval")
                        }
                        resultListener.onCredentialFailed()
                    }
                    is n_2 -> {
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

    fun saveCredential(activity: ComponentActivity, id: String, password: String, onCredentialSaveComplete: () -> Unit) {
        val request = v2.e_2(id, password)

        activity.lifecycleScope.launch {
            try {
                client.c(activity, request)
                if (smartLockLogger.isEnabled) {
                    Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                            "save credential success (for id: $id)")
                }
            } catch (e: w2.e_2) {
                if (smartLockLogger.isEnabled) {
                    Log.d(if (smartLockLogger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + smartLockLogger.name,
                            "save credential failure", e)
                }
            }

            onCredentialSaveComplete()
        }
    }

    companion object {
        private val smartLockLogger = FlipLog.getOrCreate("SmartLock")
    }
}
