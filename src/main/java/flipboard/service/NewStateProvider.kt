/*
 * Factory that returns a new FlipboardApiClient on every call.
 */
package flipboard.service

internal object NewStateProvider : () -> FlipboardApiClient {
    override fun invoke(): FlipboardApiClient {
        return FlipboardApiClient()
    }
}
