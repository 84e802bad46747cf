package app.ads2

internal class DeferredAction(
    private val listener: LoginHelper.SignInResultListener,
    private val method: LoginHelper.SignInMethod,
    private val flag: Boolean,
    private val credentials: LoginHelper.Credentials
) : () -> Unit {
    override fun invoke() {
        listener.onSuccess(method, flag, credentials)
    }
}
