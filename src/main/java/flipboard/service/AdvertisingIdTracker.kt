/*
 * Builds an app-enter usage event and adds the device advertising ID and limit-ad-tracking flag
 * from Google Play Services when they can be read. It then attaches the manager's pending
 * navigation origin and source URL and submits the event. The nav-from and source values are
 * cleared after use, so each one is reported by a single event only.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

internal class AdvertisingIdTracker(
    private val targetId: String,
    private val manager: FlipboardManager
) : () -> Unit {

    override fun invoke() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event.set(UsageEvent.CommonEventData.target_id, targetId)
        try {
            // This is a blocking Play Services call; when one of the caught failures happens, the
            // event is still submitted, just without the ad fields.
            val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(manager.appContext)
            event.set("ads_tracking_id", advertisingIdInfo.id)
            event.set("limit_ads_tracking", advertisingIdInfo.isLimitAdTrackingEnabled)
            // The flag is also stored on the network manager, not only in the event.
            manager.networkManager.isAdTrackingLimited = advertisingIdInfo.isLimitAdTrackingEnabled
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            manager.advertisingIdUnavailable = true
        } catch (e: GooglePlayServicesRepairableException) {
            manager.advertisingIdUnavailable = true
        }
        if (manager.currentNavFrom != null) {
            event.set(UsageEvent.CommonEventData.nav_from, manager.currentNavFrom)
            manager.currentNavFrom = null
        }
        event.set(UsageEvent.CommonEventData.url, manager.currentSource)
        manager.currentSource = null
        event.submit()
    }
}
