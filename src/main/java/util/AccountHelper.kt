package util

import flipboard.service.FlipboardManager

/** The sign-in gate of actions that need an account: anonymous users are sent to sign in first. */
object AccountHelper {
    /** Whether the current user has no account (browses anonymously). */
    @JvmStatic
    fun isAnonymous(): Boolean = FlipboardManager.instance.currentUser.isAnonymous()

    /** Whether the action needs the user to sign in (or sign up) first. */
    @JvmStatic
    fun loginRequired(): Boolean = isAnonymous()
}
