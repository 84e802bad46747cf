/*
 * Takes the result of a full-screen ad video playback and applies it to a persistent video ad
 * (the small controller beside the PersistentVideoAdView view, renamed from that name). The result
 * handler copies the fired quartile flags, seeks the inline player to the reported position and,
 * once playback has completed, reports the ad's slot to the dismiss listener. The handler writes
 * the view's private fields directly, so adItem must be set before any result arrives.
 */
package flipboard.gui

import android.content.Intent
import flipboard.model.FeedItem

class PersistentVideoAdResultHandler(private val videoPlayerController: InlineVideoPlayer) {

    private lateinit var adItem: FeedItem
    private var floaterDismissListener: IntSelectionListener? = null
    /**
     * Replaced wholesale by the array in the playback result. It is left unchanged when the result
     * carries none.
     */
    private lateinit var firedQuartileMetrics: BooleanArray

    private class AdVideoResultHandler internal constructor(
            private val view: PersistentVideoAdResultHandler
    ) : (Intent?) -> Unit {

        override fun invoke(data: Intent?) {
            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    val results = extras.getBooleanArray("video_fired_imp")
                    if (results != null) {
                        view.firedQuartileMetrics = results
                    }
                    // Seek to the reported position
                    val seekToSec = extras.getInt("vast_seek_to")
                    // Bundle.getInt returns 0 when the key is absent, so a result without a
                    // position rewinds the player to the start.
                    view.videoPlayerController.seekTo(seekToSec)
                    val endedAndClosed = extras.getBoolean("result_data_playback_completed")
                    // Only a completed playback notifies the listener. Nothing is sent when the ad
                    // has no flint data or no listener is set.
                    if (endedAndClosed) {
                        val flintAd = view.adItem.flintAd
                        if (flintAd != null) {
                            val slot = flintAd.position
                            val floaterDismissListener = view.floaterDismissListener
                            floaterDismissListener?.onValueSelected(slot)
                        }
                    }
                }
            }
        }
    }
}
