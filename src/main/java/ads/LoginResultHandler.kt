/*
 * After a sign-up or login completes, switches the profile page to its magazines page and
 * refreshes the profile; any other result is ignored.
 */
package ads

import flipboard.login.LoginResult

class LoginResultHandler(private val profilePage: ProfilePageView) : Function1<LoginResult, Unit> {
    private fun onLoginResult(loginResult: LoginResult) {
        if (loginResult.isSignUpOrLoginCompleted) {
            profilePage.showPage(ProfilePage.MAGAZINES, true)
            profilePage.loadProfile()
        }
    }

    override fun invoke(loginResult: LoginResult) {
        onLoginResult(loginResult)
    }
}
