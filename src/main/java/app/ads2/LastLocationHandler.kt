/*
 * Stores every location it receives as the helper's last location.
 */
package app.ads2

import android.location.Location

internal object LastLocationHandler : (Location) -> Unit {
    override fun invoke(location: Location) {
        LocationHelper.setLastLocation(location)
    }
}
