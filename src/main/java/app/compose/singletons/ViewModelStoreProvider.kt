/*
 * Supplies the ComponentActivity's ViewModelStore each time it is invoked, reading the property at
 * call time.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke() = componentActivity.viewModelStore
}
