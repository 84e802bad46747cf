/*
 * Once the location settings check succeeds, asks the fused provider for one current fix at
 * balanced-power priority and passes it to the Rx emitter through LocationDeliverer. The settings
 * response itself is never read and only triggers the request.
 */
package app.ads2

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationToken
import io.reactivex.rxjava3.core.ObservableEmitter

internal class CurrentLocationRequest(private val client: FusedLocationProviderClient, private val token: CancellationToken, private val emitter: ObservableEmitter<Location>) : (LocationSettingsResponse) -> Unit {
    override fun invoke(response: LocationSettingsResponse) {
        val deliverer = LocationDeliverer(emitter)
        client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, token)
                .addOnSuccessListener(deliverer)
                .addOnFailureListener {
                    // tryOnError does not throw if the emitter is already disposed. The cause is
                    // wrapped as LOCATION_RETRIEVAL_ERROR.
                    emitter.tryOnError(FeedLoadException(FeedLoadException.ErrorType.LOCATION_RETRIEVAL_ERROR, it))
                }
    }
}
