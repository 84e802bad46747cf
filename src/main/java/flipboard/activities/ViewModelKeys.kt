/*
 * Keys of the view models the app's view model factory creates (AppComponent lists them).
 */
package flipboard.activities

object AccountLoginViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object BranchInviteHandlerKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object BranchViewModel2Key {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object BranchViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object TopicPickerViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}
