package app.customfeed

/** Progress of adding an RSS feed by its URL. */
sealed class RssFeedStatus {
    object Idle : RssFeedStatus()

    object Loading : RssFeedStatus()

    object Success : RssFeedStatus()

    class Error(val message: String) : RssFeedStatus()

    /** The message to show under the URL field, if adding failed. */
    val errorMessage: String?
        get() = (this as? Error)?.message

    /** Whether another URL can be submitted. */
    val isEnabled: Boolean
        get() = this !is Loading
}
