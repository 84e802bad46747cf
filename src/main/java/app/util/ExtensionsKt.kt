/*
 * Small Kotlin extensions for collections, strings, float interpolation, Observable scheduling,
 * temporary files, window insets and package lookup.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import scheduler.MainThreadScheduler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Walks the iterator so a match can be removed in place when removeIfFound is set; returns null
 * when nothing matches.
 */
inline fun <T> MutableIterable<T>.firstMatching(removeIfFound: Boolean = false, predicate: (T) -> Boolean): T? {
    iterator().apply {
        while (hasNext()) {
            next().let {
                if (predicate(it)) {
                    if (removeIfFound) remove()
                    return it
                }
            }
        }
    }
    return null
}

fun <T> MutableSet<in T>.addIfNotNull(element: T?): Boolean? = element?.let { add(element) }

/**
 * Prefers a plain %s and falls back to %1$s; returns -1 when neither appears.
 */
fun String.indexOfFirstFormatArg(): Int = (indexOf("%s").takeIf { it != -1 } ?: indexOf("%1\$s"))

inline fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = this != null && !isEmpty()

/**
 * A null receiver gives false; matching is case-sensitive unless ignoreCase is passed as true.
 */
inline fun CharSequence?.containsIgnoreCase(other: CharSequence, ignoreCase: Boolean = false): Boolean = this?.let { it.contains(other, ignoreCase) } == true

/**
 * 0.25f.lerp(10f, 20f) gives 12.5, and inverseLerp below undoes it: 12.5f.inverseLerp(10f, 20f)
 * gives 0.25.
 */
inline fun Float.lerp(startValue: Float, endValue: Float) = startValue + this * (endValue - startValue)

/**
 * Equal bounds divide by zero, which gives infinity or NaN instead of throwing.
 */
inline fun Float.inverseLerp(initialValue: Float, finalValue: Float) = (this - initialValue) / (finalValue - initialValue)

inline fun <T : Any> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(MainThreadScheduler.mainThread())

inline fun <T : Any> Observable<T>.observeOnIoThread(): Observable<T> = observeOn(Schedulers.io())

inline fun <T : Any> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())

inline fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = subscribeOn(MainThreadScheduler.mainThread())

inline fun <T : Any> Observable<T>.subscribeOnIoThread(): Observable<T> = subscribeOn(Schedulers.io())

inline fun <T : Any> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

fun String.toJsonBody(): RequestBody = toRequestBody("text/json".toMediaType())

@Suppress("NOTHING_TO_INLINE")
inline fun <T : CharSequence> T.nullIfBlank(): T? = if (isBlank()) null else this

@Suppress("NOTHING_TO_INLINE")
inline fun <T : Collection<*>> T.nullIfEmpty(): T? = if (isEmpty()) null else this

/**
 * The millisecond timestamp in the prefix, plus the random part that createTempFile adds, keeps
 * names distinct. The external cache is used when available, otherwise the internal cache, and an
 * IOException yields null.
 */
fun Context.createTempImageFile(extension: String): File? {
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(Date())
    return try {
        File.createTempFile("temp_image_${timeStamp}_", ".$extension", externalCacheDir ?: cacheDir)?.apply {
            deleteOnExit()
        }
    } catch (ex: IOException) {
        // Error occurred while creating the File
        null
    }
}

/**
 * From API 30 the window stops fitting system windows and the root view is padded by the insets
 * instead; older versions rely on adjust-resize for the keyboard.
 */
fun Activity.enableEdgeToEdge(rootContentView: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
        ViewCompat.setOnApplyWindowInsetsListener(rootContentView) { v, insets ->
            v.applyInsetsPadding(insets,
            types = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
        }
    } else {
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
}

private fun View.applyInsetsPadding(
    insets: WindowInsetsCompat,
    types: Int
): WindowInsetsCompat {
    // Replaces the view's existing padding entirely with the inset sizes.
    insets.getInsets(types).apply {
        setPadding(left, top, right, bottom)
    }
    // Consuming the insets stops them from being passed on to child views.
    return WindowInsetsCompat.CONSUMED
}

/**
 * True for the same reference, including both null. Otherwise the sizes must match and the
 * elements must be equal pairwise in order, so [1,2] and [2,1] differ.
 */
fun <T> List<T>?.hasSameElements(other: List<T>?): Boolean = this === other || (this != null && other != null && size == other.size && zip(other).all { it.first == it.second })

@Suppress("DEPRECATION")
fun PackageManager.isPackageEnabled(packageName: String) = try {
    getApplicationInfo(packageName, 0).enabled
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Finds the first match anywhere in the text, or null if there is none.
 */
fun CharSequence.matchRegex(regex: Regex) = regex.find(this)
