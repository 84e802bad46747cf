package app.ads

import android.content.Context
import android.view.View
import flipboard.ads.OmidAdManager
import flipboard.model.VendorVerification
import omid.adsession.media.MediaEvents
import omid.adsession.media.PlayerState
import omid.adsession.media.Position
import omid.adsession.media.VastProperties

class NativeVideoAdSession private constructor(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>) : NativeAdSession(nativeAdView, adContext, scripts, true) {
    private var player: MediaEvents? = MediaEvents.createMediaEvents(adSession)

    /**
     * Start tracking of video ad session.
     */
    fun initialize(autoPlay: Boolean): Unit? {
        return try {
            if (!started) {
                val properties = VastProperties.createVastPropertiesForNonSkippableMedia(autoPlay, Position.STANDALONE)
                tracker.loaded(properties)
                started = true
            }
            Unit
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when the media/video completes.
     */
    fun complete(): Unit? {
        return try {
            player?.complete()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when the media/video reaches its first quartile.
     */
    fun firstQuartile(): Unit? {
        return try {
            player?.firstQuartile()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when the media/video reaches its midpoint.
     */
    fun midpoint(): Unit? {
        return try {
            player?.midpoint()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is a pause event.
     */
    fun pause(): Unit? {
        return try {
            player?.pause()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when player changes state from fullscreen to inline.
     */
    fun collapse(): Unit? {
        return try {
            player?.playerStateChange(PlayerState.COLLAPSED)
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when player changes state from inline to fullscreen.
     */
    fun expand(): Unit? {
        return try {
            player?.playerStateChange(PlayerState.EXPANDED)
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Detects a change in the media’s state, which in this case is the resume event.
     */
    fun resume(): Unit? {
        return try {
            player?.resume()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Reports the media duration and the player volume.
     */
    fun updateProgress(duration: Float, volume: Float): Unit? {
        return try {
            player?.start(duration, volume)
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    /**
     * Should be called when the media/video reaches its third quartile.
     */
    fun thirdQuartile(): Unit? {
        return try {
            player?.thirdQuartile()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    override fun release(): Unit? {
        return try {
            player = null
            super.release()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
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
                OmidAdManager.logToServer(e, null)
            }
            return null
        }
    }
}
