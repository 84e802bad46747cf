/*
 * Returns CreationExtras from the optional extras lambda when present, and falls back to the
 * activity's defaultViewModelCreationExtras otherwise.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasGetter2(
    private val extras: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override operator fun invoke(): CreationExtras = extras?.invoke() ?: activity.defaultViewModelCreationExtras
}
