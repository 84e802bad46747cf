/*
 * Launches the composer after a login result only when isSignUpOrLoginCompleted is true; any other
 * result is ignored with no side effects.
 */
package app.compose.singletons

import flipboard.login.LoginResult

internal class LoginResultHandler(private val presenter: ItemFlipPresenter) : Function1<LoginResult, Unit> {
    fun onLoginResult(result: LoginResult) {
        if (result.isSignUpOrLoginCompleted)
            presenter.launchComposer()
    }

    override fun invoke(result: LoginResult) = onLoginResult(result)
}
