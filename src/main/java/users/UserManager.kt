package users

import app.ads2.AdjustTracker
import flipboard.service.FlipboardManager
import push.FcmRegistrar

/**
 * Tells the outside services which user the app now runs as, once a sign-in or sign-up has
 * switched the current user.
 */
object UserManager {

    /** Passes [uid] to analytics and attribution; a signed-in user is also registered for pushes. */
    @JvmStatic
    fun switchUser(uid: String, signedIn: Boolean) {
        val manager = FlipboardManager.instance
        manager.firebaseAnalytics.setUserId(uid)
        AdjustTracker.setUid(uid)
        if (signedIn) {
            FcmRegistrar.onUserSignedIn(manager.currentUser)
        }
    }
}
