/*
 * Clears the carousel's pending callback when the login result reports that sign-up or login did
 * not complete; a completed result leaves it unchanged.
 */
package flipboard.gui

import flipboard.login.LoginResult

internal class LoginResultHandler(
    private val carousel: HomeCarouselView
) : Function1<LoginResult, Unit> {

    override fun invoke(loginResult: LoginResult) {
        if (!loginResult.isSignUpOrLoginCompleted) {
            carousel.pendingCallback = null
        }
    }
}
