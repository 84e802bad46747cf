/*
 * Returns the view model store of the lazy value, which must be a ViewModelStoreOwner or the cast
 * throws.
 */
package flipboard.gui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreLookup(private val viewModelByFragmentDelegate: Lazy<*>) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = (viewModelByFragmentDelegate.value as ViewModelStoreOwner).viewModelStore
}
