/*
 * Records objects whose code has crashed and, when enabled, forwards the throwable to the SDK's
 * exception analysis and instrument data storage if automatic app event logging is on. Calls made
 * before enable() are ignored, so enable() must run first.
 */
package crash.shield

import android.os.Handler
import android.os.Looper
import com.facebook.FacebookSdk
import com.facebook.internal.instrument.ExceptionAnalyzer
import com.facebook.internal.instrument.InstrumentData
import java.util.Collections
import java.util.WeakHashMap

object CrashGuard {
    private var enabled = false
    /**
     * Backed by a WeakHashMap, so reported objects stay marked only while something else still
     * references them, and this set keeps none of them alive.
     */
    private val crashedObjects: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    @JvmStatic
    fun enable() {
        enabled = true
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        return enabled && false
    }

    @JvmStatic
    fun isReported(o: Any): Boolean {
        return crashedObjects.contains(o)
    }

    @JvmStatic
    fun reportCrash(e: Throwable?, o: Any) {
        if (!enabled) {
            return
        }
        crashedObjects.add(o)
        // Nothing is analysed or saved for a null throwable, though the object is still marked as
        // reported.
        if (FacebookSdk.getAutoLogAppEventsEnabled() && e != null) {
            ExceptionAnalyzer.execute(e)
            InstrumentData.Builder.build(e, InstrumentData.Type.CrashShield).save()
        }
        postCrash(e)
    }

    @JvmStatic
    fun postCrash(throwable: Throwable?) {
        if (isEnabled()) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    if (isReported(this)) {
                        return
                    }
                    try {
                        if (isReported(this)) {
                            return
                        }
                        try {
                            throw RuntimeException(throwable)
                        } catch (e: Throwable) {
                            reportCrash(e, this)
                        }
                    } catch (e: Throwable) {
                        reportCrash(e, this)
                    }
                }
            })
        }
    }
}
