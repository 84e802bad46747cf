/*
 * Keys of the view models the app's view model factory creates (AppComponent lists them).
 */
package meldetor

object InstanceSelectorViewModelKey {
    /** The view model is one the app's factory creates. */
    @JvmStatic fun provide(): Boolean = true
}
