/*
 * Captures sign-in success arguments so that a later invoke() forwards them, unchanged, to the
 * listener's onSuccess.
 */
package app.ads2

internal class DeferredAction(
    private val listener: SignInManager.SignInResultListener,
    private val method: SignInManager.SignInMethod,
    private val isLogin: Boolean,
    private val credentials: SignInManager.Credentials?
) : () -> Unit {
    override fun invoke() {
        listener.onSuccess(method, isLogin, credentials)
    }
}
