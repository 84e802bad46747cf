/*
 * Supplies the activity's default ViewModelProvider.Factory on demand, reading it from the
 * ComponentActivity at every invocation.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProvider(private val componentActivity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = componentActivity.defaultViewModelProviderFactory
}
