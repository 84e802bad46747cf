/*
 * Each invocation returns the ComponentActivity's current viewModelStore; the provider itself
 * caches nothing.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityStoreProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke() = componentActivity.viewModelStore
}
