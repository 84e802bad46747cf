/*
 * Keys of the view models the app's view model factory creates (AppComponent lists them).
 */
package app.compose.singletons

object CreateFlipViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}

object MagazinePickerViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}
