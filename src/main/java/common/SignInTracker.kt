package common

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.service.FlipboardManager

/** Reports a finished sign-in (existing account) or sign-up (new account) to analytics. */
object SignInTracker {

    @JvmStatic
    fun trackSignIn(existingUser: Boolean) {
        val params = Bundle()
        FlipboardManager.instance.firebaseAnalytics.logEvent(
            if (existingUser) FirebaseAnalytics.Event.LOGIN else FirebaseAnalytics.Event.SIGN_UP, params)
    }
}
