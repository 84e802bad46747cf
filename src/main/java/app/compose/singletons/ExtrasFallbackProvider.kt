/*
 * Returns factoryPromise's CreationExtras when the function is present and yields non-null; a null
 * function or a null result falls back to defaultViewModelCreationExtras.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ExtrasFallbackProvider(
    private val factoryPromise: (() -> CreationExtras?)?,
    private val componentActivity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke() = factoryPromise?.invoke() ?: componentActivity.defaultViewModelCreationExtras
}
