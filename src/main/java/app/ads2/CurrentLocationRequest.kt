package app.ads2

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.CancellationToken
import oo.m_2

internal class CurrentLocationRequest(private val client: FusedLocationProviderClient, private val token: CancellationToken, private val emitter: m_2<Location>) : (LocationSettingsResponse) -> Unit {
    override fun invoke(response: LocationSettingsResponse) {
        val deliverer = LocationDeliverer(emitter)
        // 102 is the balanced power accuracy priority
        client.getCurrentLocation(102, token)
                .addOnSuccessListener(deliverer)
                .addOnFailureListener {
                    emitter.a(FeedLoadException(FeedLoadException.ErrorType.LOCATION_RETRIEVAL_ERROR, it))
                }
    }
}
