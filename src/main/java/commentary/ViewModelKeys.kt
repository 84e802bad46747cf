/*
 * Keys of the view models the app's view model factory creates (AppComponent lists them).
 */
package commentary

object CommentaryViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object FlipsCommentaryViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object LikesCommentaryViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}
