/*
 * Supplies componentActivity.defaultViewModelProviderFactory on demand, reading it from the
 * activity at the moment of each call.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class FactoryProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = componentActivity.defaultViewModelProviderFactory
}
