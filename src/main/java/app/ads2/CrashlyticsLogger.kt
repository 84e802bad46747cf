package app.ads2

import app.util.ActivityTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logException(throwable: Throwable, extraInfo: String? = null) {
    val crashLYtics = FirebaseCrashlytics.getInstance()
    extraInfo?.let {
        crashLYtics.setCustomKey("extraInfo", it)
    }
    crashLYtics.setCustomKey("is_in_foreground", ActivityTracker.instance.isActive())
    crashLYtics.recordException(throwable)
}
