/*
 * Supplies view-model creation extras. It uses the producer's result if there is one, else the
 * owner's default extras, else empty extras.
 */
package flipboard.gui

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val owner: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The owner is resolved lazily, only when there is no producer or the producer returns
        // null.
        extrasProducer?.invoke()?.let { return it }
        val storeOwner = owner.value
        val hasDefault = storeOwner as? HasDefaultViewModelProviderFactory
        return hasDefault?.defaultViewModelCreationExtras ?: CreationExtras.Empty
    }
}
