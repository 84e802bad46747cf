/*
 * Adds whichever mutability flag the platform supports: FLAG_MUTABLE only from API 31 and
 * FLAG_IMMUTABLE from API 23. Otherwise the flags are returned unchanged.
 */
package app.util

import android.app.PendingIntent
import android.os.Build

object PendingIntentFlags {

    val lock = Any()

    /** This object, for callers that write `PendingIntentFlags.instance.x`. */
    val instance: PendingIntentFlags get() = this

    @JvmStatic
    fun Int.withMutability(mutable: Boolean): Int {
        if (mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return this or PendingIntent.FLAG_MUTABLE
        else if (!mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return this or PendingIntent.FLAG_IMMUTABLE
        return this
    }

    @JvmStatic
    @JvmName("withMutabilityOf")
    fun withMutability(flags: Int, mutable: Boolean): Int = flags.withMutability(mutable)
}

fun Int.withMutability(mutable: Boolean): Int = PendingIntentFlags.withMutability(this, mutable)
