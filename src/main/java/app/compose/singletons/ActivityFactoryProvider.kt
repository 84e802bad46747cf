/*
 * Returns the ComponentActivity's defaultViewModelProviderFactory on each invocation; this class
 * caches nothing between calls.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = componentActivity.defaultViewModelProviderFactory
}
