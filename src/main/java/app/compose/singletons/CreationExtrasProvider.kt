/*
 * Supplies CreationExtras from factoryPromise when that function exists and returns non-null;
 * otherwise it falls back to the activity's default creation extras.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(
    private val factoryPromise: (() -> CreationExtras?)?,
    private val componentActivity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke() = factoryPromise?.invoke() ?: componentActivity.defaultViewModelCreationExtras
}
