/*
 * Wraps an SDK ad session. Start reports the load once and an impression on every call, release
 * finishes the session, and subclasses supply adSession.
 */
package app.ads

import flipboard.ads.OmidAdManager
import omid.adsession.AdEvents
import omid.adsession.AdSession as OmidAdSession

// Each call returns null when the SDK throws; the error goes to the manager's error handler.
sealed class AdSession {
    abstract val adSession: OmidAdSession
    protected var started = false
    /**
     * Lazy because the subclass constructor sets adSession after this base initializer runs, so an
     * eager read here would see it unset.
     */
    protected val tracker: AdEvents by lazy { AdEvents.createAdEvents(adSession) }

    fun start(): Unit? {
        return try {
            // started flips only after loaded returns, so if loaded throws, the next call tries it
            // again.
            if (!started) {
                tracker.loaded()
                started = true
            }
            tracker.impressionOccurred()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    fun close(): Unit? {
        return try {
            adSession.start()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }

    open fun release(): Unit? {
        return try {
            adSession.finish()
        } catch (e: Exception) {
            OmidAdManager.logToServer(e, null)
            null
        }
    }
}
