/*
 * Turns an Amazon TAM ad callback into an RxJava emission: each outcome emits one map and then
 * completes the stream. Success emits the response's default display custom parameters. Failure
 * emits an empty map instead of an error, so the stream never errors. Both paths log only when the
 * feed ad logger is enabled.
 */
package app.ads2

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import flipboard.service.FeedAdManager
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.ObservableEmitter
class AmazonTamCallback internal constructor(
        private val emitter: ObservableEmitter<Map<String, Any?>>
): DTBAdCallback {
    override fun onSuccess(adResponse: DTBAdResponse) {
        val customParams = adResponse.defaultDisplayAdsRequestCustomParams
        val log = FeedAdManager.log
        if (log.isEnabled()) {
            // The main logger uses the bare tag, any other one appends its own name
            Log.d(if (log === FlipLog.main) FlipLog.defaultTag() else FlipLog.defaultTag() + ": " + log.name(),
                    "Amazon TAM request loaded, custom parameters: " + customParams.entries.joinToString { "${it.key}: ${it.value}" })
        }
        // The value must come before onComplete, because the emitter ignores values sent after
        // completion.
        emitter.onNext(customParams)
        emitter.onComplete()
    }

    override fun onFailure(adError: AdError) {
        val log = FeedAdManager.log
        if (log.isEnabled()) {
            Log.d(if (log === FlipLog.main) FlipLog.defaultTag() else FlipLog.defaultTag() + ": " + log.name(),
                    "Amazon TAM request failed, error: " + adError.message)
        }
        // The failure is reported as an empty map rather than onError, so subscribers always
        // receive a value.
        emitter.onNext(emptyMap<String, Any?>())
        emitter.onComplete()
    }
}
