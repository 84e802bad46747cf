package app.mastodon

/** The steps of the Mastodon connect flow (MastodonConnectUi). */
internal enum class MastodonConnectScreen {
    ACCOUNT_CONFIRMATION,
    ENTER_INSTANCE,
    SIGN_UP_INFORMATION,
}
