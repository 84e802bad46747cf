package app.ads

import flipboard.ads.OmidAdManager
import xh.a_2
import xh.b_2

// Each call returns null when the SDK throws; the error goes to the manager's error handler.
sealed class AdSession {
    abstract val adSession: b_2
    protected var started = false
    protected val tracker: a_2 by lazy { a_2.a(adSession) }

    fun start(): Unit? {
        return try {
            if (!started) {
                tracker.c()
                started = true
            }
            tracker.b()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    fun close(): Unit? {
        return try {
            adSession.d()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }

    open fun release(): Unit? {
        return try {
            adSession.b()
        } catch (e: Exception) {
            OmidAdManager.errorHandler(e, null)
            null
        }
    }
}
