/*
 * Works out whether the device has limited ad tracking. It takes a possibly cached answer and,
 * when none is present, asks Google Play Services for the advertising ID info. The answer is kept
 * through AdHelper.setAdAvailable, and a failure count is kept through AdHelper.setLastAdPosition.
 */
package ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.util.FlipLog
import java.util.Optional
import io.reactivex.rxjava3.functions.Function
class AdIdLimitTrackingResolver (private val context: Context) : Function<Optional<Boolean>, Boolean> {
    private fun resolveLimitedTracking(limitTracking: Optional<Boolean>): Boolean {
        // Play Services is asked again only while fewer than three lookups have failed.
        return if (!limitTracking.isPresent && AdHelper.adIdLookupFailures < 3) {
            try {
                val adId = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val limitAdTrackingEnabled = adId.isLimitAdTrackingEnabled
                AdHelper.limitAdTracking = Optional.of<Boolean>(limitAdTrackingEnabled)
            } catch (ex: Exception) {
                // On any exception the failure count goes up by one and the stored answer is left
                // empty, so a later call can retry, and false is returned.
                AdHelper.adIdLookupFailures = AdHelper.adIdLookupFailures + 1
                val log = FlipLog.defaultLog
                if (log.isEnabled) {
                    Log.d(if (log !== FlipLog.mainLog) "${FlipLog.tag}: ${log.name}" else FlipLog.tag,
                            "Play Services not available")
                }
                AdHelper.limitAdTracking = Optional.empty<Boolean>()
                return false
            }
            AdHelper.limitAdTracking.get()
        } else {
            // A present value is returned as it is; an absent value after three failures gives
            // false.
            limitTracking.orElse(false)
        }
    }

    override fun apply(limitTracking: Optional<Boolean>): Boolean {
        return resolveLimitedTracking(limitTracking)
    }
}
