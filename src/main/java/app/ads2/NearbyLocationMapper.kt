/*
 * Maps a device location to the nearby-lists API call for its latitude and longitude, returning an
 * ObservableSource so it fits a flatMap step.
 */
package app.ads2

import android.location.Location
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object NearbyLocationMapper : Function<Location, ObservableSource<out NearbyLocationResponse>> {
    override fun apply(location: Location): ObservableSource<out NearbyLocationResponse> {
        return FlipboardManager.instance.accountService.apiService.getNearbyLists(location.latitude, location.longitude)
    }
}
