/*
 * Static UI helpers: unit conversion, screen size, colour blending, context unwrapping, intents,
 * system-UI visibility, text paint defaults, the user agent and running script in web views.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.WebView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import flipboard.service.FlipboardManager
import kotlin.math.roundToInt

object AgentInfoHolder {

    private const val TAG = "AgentInfoHolder"
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    val isDebug: Boolean
        get() = try {
            (FlipboardManager.instance.appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }

    // ---- units -------------------------------------------------------------------------------

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun dipToPixels(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun toPixels(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun pxToDp(px: Float, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = pxToDp(px.toFloat(), context)

    // ---- screen ------------------------------------------------------------------------------

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun screenWidth(): Int = getScreenWidth()

    @JvmStatic
    fun screenHeight(): Int = getScreenHeight()

    /** The screen width in pixels that page layouts are scored against. */
    @JvmStatic
    fun getScoringModelPreference(): Int = getScreenWidth()

    /** The screen height in pixels that page layouts are scored against. */
    @JvmStatic
    fun getScoringPriorityPreference(): Int = getScreenHeight()

    /** A distance that moves a view fully off the screen. */
    @JvmStatic
    fun offscreenOffset(): Int = maxOf(getScreenWidth(), getScreenHeight())

    // ---- colours and paint -------------------------------------------------------------------

    /** The colour [ratio] of the way from [from] to [to], each channel (alpha too) mixed linearly. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int {
        val r = ratio.coerceIn(0f, 1f)
        val inv = 1f - r
        return Color.argb(
            (Color.alpha(from) * inv + Color.alpha(to) * r).roundToInt(),
            (Color.red(from) * inv + Color.red(to) * r).roundToInt(),
            (Color.green(from) * inv + Color.green(to) * r).roundToInt(),
            (Color.blue(from) * inv + Color.blue(to) * r).roundToInt()
        )
    }

    /** Anti-aliased, sub-pixel positioned text. */
    @JvmStatic
    fun applyPaintDefaults(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        paint.isLinearText = false
    }

    @JvmStatic
    fun applyPaint(paint: Paint) = applyPaintDefaults(paint)

    @JvmStatic
    fun setupPaint(paint: Paint) = applyPaintDefaults(paint)

    @JvmStatic
    fun setLayerType(view: View, layerType: Int) {
        if (view.layerType != layerType) view.setLayerType(layerType, null)
    }

    /**
     * A new file [fileName] in the directory [dirName] of the app's cache (made when missing), or
     * null when the directory can't be made. The avatar picker hands it to the camera.
     */
    @JvmStatic
    fun getTempFile(context: Context, dirName: String, fileName: String): java.io.File? {
        val dir = java.io.File(context.cacheDir, dirName)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return java.io.File(dir, fileName)
    }

    // ---- contexts and views ------------------------------------------------------------------

    /** The activity behind [context] (through any wrappers), or the context itself when there is none. */
    @JvmStatic
    fun unwrapContext(context: Context): Context = findActivity(context) ?: context

    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var c = context
        while (c != null) {
            if (c is Activity) return c
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    @JvmStatic
    fun unwrapActivity(context: Context?): Activity? = findActivity(context)

    @JvmStatic
    fun getActivity(context: Context?): Activity? = findActivity(context)

    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parent
        }
        return null
    }

    @JvmStatic
    fun isShown(view: View): Boolean = view.isShown && view.windowToken != null

    // ---- intents -----------------------------------------------------------------------------

    @JvmStatic
    fun canResolveIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, 0).isNotEmpty()

    @JvmStatic
    fun canResolve(context: Context, intent: Intent): Boolean = canResolveIntent(context, intent)

    @JvmStatic
    fun isAppInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Opens [uri] in whichever app handles it; false when none does. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (findActivity(context) == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * An intent that opens [url] in an installed app other than a plain browser (for instance a
     * store or a video app), or null when only browsers (or apps in [blacklist], or this app)
     * handle it. Several candidates are offered in a chooser titled [chooserTitle].
     */
    @JvmStatic
    fun createViewIntent(context: Context, url: String, chooserTitle: String?, blacklist: List<String>?): Intent? {
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        val pm = context.packageManager
        val browsers = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")), 0)
            .map { it.activityInfo.packageName }.toSet()
        val apps = pm.queryIntentActivities(intent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName && it !in browsers && blacklist?.contains(it) != true }
        return when {
            apps.isEmpty() -> null
            apps.size == 1 -> intent.setPackage(apps[0])
            else -> Intent.createChooser(Intent(intent).setPackage(apps[0]), chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, apps.drop(1).map { Intent(intent).setPackage(it) }.toTypedArray())
        }
    }

    // ---- system UI ---------------------------------------------------------------------------

    @JvmStatic
    fun hideSystemUi(activity: Activity) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    @JvmStatic
    fun showSystemUi(activity: Activity) {
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    @JvmStatic
    fun setFullscreen(activity: Activity) = hideSystemUi(activity)

    // ---- threads -----------------------------------------------------------------------------

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (isMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    // ---- web views and text ------------------------------------------------------------------

    /** Runs [script] in [webView] on the main thread. */
    @JvmStatic
    fun runScript(webView: WebView?, script: String) {
        if (webView == null) return
        runOnUiThread(Runnable { webView.evaluateJavascript(script, null) })
    }

    /** The whitespace that [text] starts with at [start] (empty when it starts with other text). */
    @JvmStatic
    fun leadingText(text: CharSequence?, start: Int): String {
        if (text == null || start >= text.length) return ""
        var end = start
        while (end < text.length && text[end].isWhitespace()) end++
        return text.substring(start, end)
    }

    @JvmStatic
    fun log(message: String) {
        if (isDebug) Log.d(TAG, message)
    }

    // ---- user agent --------------------------------------------------------------------------

    /** The system's HTTP user agent (first) and this app's version name (second). */
    @JvmStatic
    fun getAgentInfo(context: Context): android.util.Pair<String?, String?> {
        val agent = System.getProperty("http.agent")
            ?: "Dalvik/2.1.0 (Linux; U; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.ID})"
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        return android.util.Pair(agent, version)
    }

    @JvmStatic
    fun getUserAgent(context: Context) = getAgentInfo(context)

    @JvmStatic
    fun getUserAgentInfo(context: Context) = getAgentInfo(context)
}
