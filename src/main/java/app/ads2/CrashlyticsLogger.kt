package app.ads2

import app.util.ActivityTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logException(throwable: Throwable, extraInfo: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
    extraInfo?.let {
        crashlytics.setCustomKey("extraInfo", it)
    }
    crashlytics.setCustomKey("is_in_foreground", ActivityTracker.isActive())
    crashlytics.recordException(throwable)
}

/** The static door callers write as `CrashlyticsLogger.logException(..)` and its aliases. */
object CrashlyticsLogger {
    @JvmStatic @JvmOverloads
    fun logException(throwable: Throwable, extraInfo: String? = null) = app.ads2.logException(throwable, extraInfo)
    @JvmStatic @JvmOverloads
    fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)
    @JvmStatic @JvmOverloads
    fun reportError(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)
    @JvmStatic @JvmOverloads
    fun log(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)
    @JvmStatic @JvmOverloads
    fun e(throwable: Throwable, extraInfo: String? = null) = logException(throwable, extraInfo)
}

/** The same reporting as a Consumer<Throwable> (for Rx error callbacks) and under the name ErrorLogger. */
object ErrorLogger : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    override fun accept(t: Throwable) = app.ads2.logException(t)
    @JvmStatic @JvmOverloads
    fun logException(throwable: Throwable, extraInfo: String? = null) = app.ads2.logException(throwable, extraInfo)
}

/** Reports [throwable] with [extraInfo] (the form usage uploads pass their failures in). */
fun logToServer(throwable: Throwable, extraInfo: String) = logException(throwable, extraInfo)

/** `Utils.logExceptionWithExtra(..)`: the same report under the name some callers use. */
object Utils {
    @JvmStatic
    fun logExceptionWithExtra(throwable: Throwable, extraInfo: String?) = logException(throwable, extraInfo)
}
