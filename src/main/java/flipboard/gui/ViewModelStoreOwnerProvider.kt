/*
 * Casts whatever fragmentProvider returns to ViewModelStoreOwner, throwing if it is not one.
 */
package flipboard.gui

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelStoreOwnerProvider(private val fragmentProvider: Function0<*>) : Function0<ViewModelStoreOwner> {
    override fun invoke(): ViewModelStoreOwner = fragmentProvider.invoke() as ViewModelStoreOwner
}
