package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.OmidAdManager
import flipboard.model.VendorVerification
import yh.a_2
import yh.b_2
import yh.c_2
import yh.d_2

class NativeVideoAdSession private constructor(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>) : NativeAdSession(nativeAdView, adContext, scripts, true) {
    private var player: a_2? = a_2.d(adSession)

    /**
     * Start tracking of video ad session.
     */
    fun initialize(autoPlay: Boolean): Unit? {
        return try {
            if (!started) {
                val properties = d_2.b(autoPlay, c_2.STANDALONE)
                tracker.d(properties)
                started = true
            }
            Unit
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is the video ad start.
     */
    fun play(): Unit? {
        return try {
            player?.a()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is a pause event.
     */
    fun pause(): Unit? {
        return try {
            player?.e()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is the resume event.
     */
    fun resume(): Unit? {
        return try {
            player?.f()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is a skip event.
     */
    fun skip(): Unit? {
        return try {
            player?.g()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Should be called when player changes state from fullscreen to inline.
     */
    fun collapse(): Unit? {
        return try {
            player?.h(b_2.COLLAPSED)
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Should be called when player changes state from inline to fullscreen.
     */
    fun expand(): Unit? {
        return try {
            player?.h(b_2.EXPANDED)
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Should be called when player changes state from unmuted to muted or vice versa.
     */
    fun mute(): Unit? {
        return try {
            player?.i()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Reports the media duration and the player volume.
     */
    fun updateProgress(duration: Float, volume: Float): Unit? {
        return try {
            player?.j(duration, volume)
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    /**
     * Should be called when the media/video completes.
     */
    fun finishAd(): Unit? {
        return try {
            player?.k()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    override fun release(): Unit? {
        return try {
            player = null
            super.release()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    companion object {
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>): NativeVideoAdSession? {
            try {
                if (OmidAdManager.isActive()) {
                    return NativeVideoAdSession(nativeAdView, adContext, scripts)
                }
            } catch (e: Exception) {
                OmidAdManager.errorHandler(e, null)
            }
            return null
        }
    }
}
