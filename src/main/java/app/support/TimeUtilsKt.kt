/*
 * Extension helpers on Long timestamps measured in seconds that turn them into display text: an
 * absolute date through DateUtils, or a relative age in long, short or tiny wording.
 * getRelativeTime chooses between them. Ages over seven days show the date without the time;
 * otherwise it uses tiny or long wording. ageMillis clamps future timestamps to zero, so they land
 * in the smallest bucket.
 */
@file:JvmName("TimeUtilsKt")

package app.support

import android.content.Context
import android.text.format.DateUtils
import flipboard.core.R
import java.util.concurrent.TimeUnit

// Time elapsed since this timestamp (given in seconds), never negative.
fun Long.ageMillis(): Long = (System.currentTimeMillis() - toMillis()).coerceAtLeast(0L)

/**
 * Seconds to milliseconds; receivers above Long.MAX_VALUE / 1000 wrap around.
 */
fun Long.toMillis(): Long = this * 1000L

/**
 * Milliseconds to seconds, truncating toward zero; for example, 1999 gives 1.
 */
fun Long.toSeconds(): Long = this / 1000

/**
 * The receiver is in seconds; showTime false keeps only the date flag.
 */
fun Long.formatDateTime2(context: Context, showTime: Boolean = true): String =
    DateUtils.formatDateTime(
        context, this.toMillis(),
        DateUtils.FORMAT_SHOW_DATE or if (showTime) DateUtils.FORMAT_SHOW_TIME else 0
    )

/**
 * Thresholds are checked in ascending order, so each branch covers the range from the previous
 * threshold up to its own. For example, 90 minutes passes the one-hour check, stays under two
 * hours and gives the one-hour string, while 5 hours gives n_hours_ago_format with 5.
 */
fun Long.getRelativeTimeLong(context: Context): String {
    val ageMillis = this.ageMillis()
    return when {
        ageMillis < TimeUnit.MINUTES.toMillis(1) -> context.getString(R.string.just_now)
        ageMillis < TimeUnit.MINUTES.toMillis(2) -> context.getString(R.string._1_minute_ago)
        ageMillis < TimeUnit.HOURS.toMillis(1) -> context.getString(
            R.string.n_minutes_ago_format,
            TimeUnit.MILLISECONDS.toMinutes(ageMillis)
        )
        ageMillis < TimeUnit.HOURS.toMillis(2) -> context.getString(R.string._1_hour_ago)
        ageMillis < TimeUnit.DAYS.toMillis(1) -> context.getString(
            R.string.n_hours_ago_format,
            TimeUnit.MILLISECONDS.toHours(ageMillis)
        )
        ageMillis < TimeUnit.DAYS.toMillis(2) -> context.getString(R.string.yesterday)
        else -> context.getString(R.string.n_days_ago_format, TimeUnit.MILLISECONDS.toDays(ageMillis))
    }
}

/**
 * Uses the same thresholds as getRelativeTimeLong, with shorter string resources.
 */
fun Long.getRelativeTimeShort(context: Context): String {
    val ageMillis = this.ageMillis()
    return when {
        ageMillis < TimeUnit.MINUTES.toMillis(1) -> context.getString(R.string.just_now)
        ageMillis < TimeUnit.MINUTES.toMillis(2) -> context.getString(R.string._1_min)
        ageMillis < TimeUnit.HOURS.toMillis(1) -> context.getString(
            R.string.n_mins_format,
            TimeUnit.MILLISECONDS.toMinutes(ageMillis)
        )
        ageMillis < TimeUnit.HOURS.toMillis(2) -> context.getString(R.string._1_hour)
        ageMillis < TimeUnit.DAYS.toMillis(1) -> context.getString(
            R.string.n_hours_format,
            TimeUnit.MILLISECONDS.toHours(ageMillis)
        )
        ageMillis < TimeUnit.DAYS.toMillis(2) -> context.getString(R.string.yesterday)
        else -> context.getString(R.string.n_days_format, TimeUnit.MILLISECONDS.toDays(ageMillis))
    }
}

/**
 * There are only three buckets and no just-now case. An age under a minute formats as 0 minutes,
 * and 90 minutes formats as 1 hour because toHours truncates.
 */
fun Long.getRelativeTimeTiny(context: Context): String {
    val ageMillis = this.ageMillis()
    return when {
        ageMillis < TimeUnit.HOURS.toMillis(1) -> {
            context.getString(
                R.string.n_m_format,
                TimeUnit.MILLISECONDS.toMinutes(ageMillis)
            )
        }
        ageMillis < TimeUnit.DAYS.toMillis(1) -> {
            context.getString(
                R.string.n_h_format,
                TimeUnit.MILLISECONDS.toHours(ageMillis)
            )
        }
        else -> {
            context.getString(
                R.string.n_d_format,
                TimeUnit.MILLISECONDS.toDays(ageMillis)
            )
        }
    }
}

fun Long.getRelativeTime(context: Context, useShortStrings: Boolean): String {
    return when {
        // The comparison is strict, so an age of exactly seven days still uses relative wording.
        ageMillis() > TimeUnit.DAYS.toMillis(7) -> formatDateTime2(context, showTime = false)
        useShortStrings -> getRelativeTimeTiny(context)
        else -> getRelativeTimeLong(context)
    }
}

/**
 * A wrapper that takes the seconds timestamp as a plain parameter for callers not using the
 * extension form.
 */
fun formatRelativeTime(timeSeconds: Long, context: Context, useShortStrings: Boolean): String =
    timeSeconds.getRelativeTime(context, useShortStrings)
