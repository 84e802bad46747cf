/*
 * Supplies the ViewModel creation extras for an activity. It returns the producer's result when a
 * producer is given and that result is non-null, and otherwise falls back to the activity's
 * default extras.
 */
package commentary

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProvider(
    private val extrasProducer: (Function0<CreationExtras?>)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras =
        (
            if (extrasProducer != null) {
                extrasProducer.invoke() ?: activity.defaultViewModelCreationExtras
            } else {
                activity.defaultViewModelCreationExtras
            }
        )
}
