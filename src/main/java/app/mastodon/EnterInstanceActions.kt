package app.mastodon

import meldetor.InstanceSelectorViewModel

/** Checks the instance host the user entered and, once it is a Mastodon instance, opens its sign-in. */
internal class EnterInstanceSubmit(
    private val viewModel: InstanceSelectorViewModel,
    private val onShowMastodonLogin: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(host: String) {
        viewModel.verifyHost("mastodon", host, onShowMastodonLogin)
    }
}

/** Dismisses the error shown for the entered instance. */
internal class EnterInstanceCancel(private val viewModel: InstanceSelectorViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
