/*
 * Supplies the activity's ViewModelStore, reading the property on each call instead of storing it
 * at construction.
 */
package app.customfeed

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
