/*
 * Prefers CreationExtras from factoryPromise; if factoryPromise is null or returns null, the
 * activity's defaultViewModelCreationExtras is returned instead.
 */
package app.compose.singletons

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ExtrasProvider(
    private val factoryPromise: (() -> CreationExtras?)?,
    private val componentActivity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke() = factoryPromise?.invoke() ?: componentActivity.defaultViewModelCreationExtras
}
