/*
 * Returns the activity's defaultViewModelProviderFactory, looked up again on every invocation
 * instead of being stored in the instance.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelProviderFactoryGetter2(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
