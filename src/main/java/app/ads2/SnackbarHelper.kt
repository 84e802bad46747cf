/*
 * Shared UI helpers: snackbars, breadcrumbs of UI calls, text direction, inverted icon colours,
 * saving bitmaps, user-agent formatting and a few id/string normalisations.
 */
package app.ads2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import app.util.AgentInfoHolder
import app.util.UrlEncoder
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.gui.FLChameleonImageView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.Bidi
import java.util.ArrayDeque
import java.util.Locale

/** The app's user agent: [agent] followed by this app's name and version. */
fun formatFlipboardAndroidUserAgent(agent: String): String = SnackbarHelper.formatFlipboardAndroidUserAgent(agent)

/** Shows the text [messageRes] in a snackbar under [view] (see [SnackbarHelper.showSnackbar]). */
fun showSnackbarRes(view: View?, activity: Activity?, messageRes: Int, duration: Int?) = SnackbarHelper.showSnackbar(view, activity, messageRes, duration)

fun showSnackbar(view: View?, message: CharSequence, duration: Int?) = SnackbarHelper.showSnackbar(view, message, duration)

object SnackbarHelper {

    private const val TAG = "SnackbarHelper"
    private const val APP_AGENT = "NewsReader-Android"
    private const val MAX_BREADCRUMBS = 50
    private val breadcrumbs = ArrayDeque<String>()

    // ---- snackbars ---------------------------------------------------------------------------

    /** Shows [message] under [view] (or the activity's content when [view] is null) for [duration] (a Snackbar length or ms). */
    @JvmStatic
    fun showSnackbar(view: View?, message: CharSequence, duration: Int?): Snackbar? {
        val anchor = view ?: return null
        return Snackbar.make(anchor, message, duration ?: Snackbar.LENGTH_SHORT).also { it.show() }
    }

    @JvmStatic
    fun showSnackbar(view: View?, activity: Activity?, messageRes: Int, duration: Int?): Snackbar? {
        val context: Context = activity ?: view?.context ?: return null
        val anchor = view ?: activity?.findViewById(android.R.id.content)
        if (anchor == null) {
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show()
            return null
        }
        return showSnackbar(anchor, context.getString(messageRes), duration)
    }

    @JvmStatic
    fun show(view: View?, message: CharSequence, duration: Int?) = showSnackbar(view, message, duration)

    @JvmStatic
    fun show(view: View?, activity: Activity?, messageRes: Int, duration: Int?) = showSnackbar(view, activity, messageRes, duration)

    @JvmStatic
    fun showMessage(view: View?, message: CharSequence, duration: Int?) = showSnackbar(view, message, duration)

    @JvmStatic
    fun showMessageRes(view: View?, activity: Activity?, messageRes: Int, duration: Int?) = showSnackbar(view, activity, messageRes, duration)

    /** A long snackbar with an action button running [onAction]. */
    @JvmStatic
    fun showWithAction(view: View?, activity: Activity, messageRes: Int, actionRes: Int, onAction: (View) -> Unit): Snackbar? {
        val anchor = view ?: activity.findViewById(android.R.id.content) ?: return null
        return Snackbar.make(anchor, activity.getString(messageRes), Snackbar.LENGTH_LONG)
            .setAction(actionRes) { onAction(it) }
            .also { it.show() }
    }

    // ---- breadcrumbs -------------------------------------------------------------------------

    /** Records a UI call, kept in a short in-memory trail (the latest [MAX_BREADCRUMBS]). */
    @JvmStatic
    fun trace(name: String) {
        synchronized(breadcrumbs) {
            if (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast(name)
        }
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, name)
    }

    @JvmStatic
    fun log(name: String) = trace(name)

    @JvmStatic
    fun breadcrumbs(): List<String> = synchronized(breadcrumbs) { breadcrumbs.toList() }

    /** Traces [tag] and warns when it is called off the main thread (list adapters must be changed there). */
    @JvmStatic
    fun checkCaller(tag: String) {
        trace(tag)
        if (!AgentInfoHolder.isMainThread()) Log.w(TAG, "$tag called off the main thread")
    }

    // ---- direction ---------------------------------------------------------------------------

    @JvmStatic
    fun isRtl(): Boolean = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    /** 1 when [text] reads right to left, else 0. */
    @JvmStatic
    fun getDirection(text: String?): Int {
        if (text.isNullOrEmpty()) return 0
        return if (Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight()) 0 else 1
    }

    /** The layout direction for text in [language] (an ISO code); inherited when unknown. */
    @JvmStatic
    fun layoutDirectionOf(language: String?): Int =
        if (language.isNullOrBlank()) View.LAYOUT_DIRECTION_INHERIT
        else TextUtils.getLayoutDirectionFromLocale(Locale(language))

    // ---- views -------------------------------------------------------------------------------

    /** Light icon colours over dark (inverted) backgrounds, the icon's own colours otherwise. */
    @JvmStatic
    fun applyInverted(button: FLChameleonImageView, inverted: Boolean, checked: Boolean) {
        if (inverted) {
            val context = button.context
            button.setDefaultAndPressedColor(
                context.getColor(R.color.white),
                context.getColor(R.color.gray_light)
            )
        } else {
            button.resetColors()
        }
        button.isChecked = checked
    }

    @JvmStatic
    fun openUrl(activity: Activity, url: String, title: String?) {
        AgentInfoHolder.openUri(activity, Uri.parse(url))
    }

    // ---- files -------------------------------------------------------------------------------

    @JvmStatic
    @Throws(IOException::class)
    fun saveBitmapToFile(bitmap: Bitmap, file: File) {
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Saves [bitmap] as a JPEG; false when it could not be written. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, file: File): Boolean = try {
        saveBitmapToFile(bitmap, file)
        true
    } catch (e: IOException) {
        Log.w(TAG, "could not save bitmap to $file", e)
        false
    }

    /** Empties the content caches: files in the app's cache folder and images in memory. */
    @JvmStatic
    fun clearCache() {
        ImageLoader.clearMemoryCache()
        FlipboardManager.instance.appContext.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    // ---- strings -----------------------------------------------------------------------------

    @JvmStatic
    fun formatFlipboardAndroidUserAgent(agent: String): String {
        val version = AgentInfoHolder.getAgentInfo(FlipboardManager.instance.appContext).second ?: "0"
        val clean = sanitizeHeaderValue(agent)
        return if (clean.contains(APP_AGENT)) clean else "$clean $APP_AGENT/$version"
    }

    @JvmStatic
    fun sanitizeUserAgent(agent: String?): String = formatFlipboardAndroidUserAgent(agent ?: "")

    /** [value] without the characters HTTP headers can't carry (controls and non-ASCII). */
    @JvmStatic
    fun sanitizeHeaderValue(value: String?): String =
        value?.filter { it == '\t' || it in '\u0020'..'\u007e' }?.trim() ?: ""

    /** A remote id or usage value in plain (URL-decoded, trimmed) form. */
    @JvmStatic
    fun normalize(value: String?): String? = UrlEncoder.decode(value)?.trim()

    @JvmStatic
    fun toTag(remoteId: String?): String? = normalize(remoteId)

    /** The magazine [item] sits in: the section itself when it is a magazine, else the item's magazine link. */
    @JvmStatic
    fun findMagazineId(section: Section, item: FeedItem): String? =
        if (section.isMagazine) section.queryRemoteId() else item.getMagazineSectionLink()?.remoteid
}
