package app.ads2

import android.location.Location
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.FlipboardManager
import oo.o_2
import ro.f_2

internal object NearbyLocationMapper : f_2<Location, o_2<out NearbyLocationResponse>> {
    override fun apply(location: Location): o_2<out NearbyLocationResponse> {
        return FlipboardManager.instance.accountService.flapClient().getNearbyLocations(location.latitude, location.longitude)
    }
}
