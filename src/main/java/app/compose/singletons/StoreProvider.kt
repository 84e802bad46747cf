/*
 * Returns the viewModelStore of the wrapped ComponentActivity on demand, reading it at each call.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class StoreProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke() = componentActivity.viewModelStore
}
