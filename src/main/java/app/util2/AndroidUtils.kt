/*
 * Helpers for everyday Android UI and platform chores: toasts, keyboard, clipboard, resource and
 * theme lookups, tinting, visibility, plurals, intent extras and app flags. They are written as
 * extension functions, each with a @JvmName so Java can call it, and the static wrappers at the
 * end simply forward to them. The only shared state is the weak reference to the last toast; every
 * toast helper goes through showSingleToast, so a new toast from any caller cancels the one still
 * on screen.
 */
package app.util2

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.getSystemService
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.parseAsHtml
import androidx.core.view.get
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import java.lang.ref.WeakReference
import java.util.Locale

object AndroidUtils {

    /**
     * Shared by every caller of this object. Held weakly so that a finished toast does not stay in
     * memory because of this field.
     */
    private var lastToast: WeakReference<Toast>? = null

    /**
     * Show at most one Toast, automatically cancels the previous one.
     */
    fun Toast.showSingleToast() {
        // Cancels the earlier toast before this one is shown, so a quick run of toasts shows only
        // the newest instead of queueing them. If the earlier toast has already been collected,
        // get() returns null and nothing is cancelled.
        lastToast?.get()?.cancel()
        lastToast = WeakReference(this)
        show()
    }

    @JvmName("showShortToastOf")
    fun Context.showShortToast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).showSingleToast()
    }

    @JvmName("showShortToastResOf")
    fun Context.showShortToastRes(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).showSingleToast()
    }

    @JvmName("showLongToastOf")
    fun Context.showLongToast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).showSingleToast()
    }

    @JvmName("showLongToastResOf")
    fun Context.showLongToastRes(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).showSingleToast()
    }

    @JvmName("focusAndShowKeyboardOf")
    fun View.focusAndShowKeyboard() {
        requestFocus()
        // The view is focused first because the input method shows the keyboard for the view that
        // has focus. If the service is not available, the safe call skips the request and the view
        // keeps focus without a keyboard.
        context.getSystemService<InputMethodManager>()
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmName("htmlToPlainTextOf")
    fun String.htmlToPlainText(trimExtraneousWhitespace: Boolean = true): String {
        var text = parseAsHtml().toString()
        if (trimExtraneousWhitespace) {
            // Each run of whitespace, newlines included, becomes one space; for example "a\n\n  b"
            // turns into "a b". Leading and trailing spaces are kept, because nothing trims them.
            text = text.replace("\\s+".toRegex(), " ")
        }
        return text
    }

    @JvmName("copyToClipboardOf")
    fun Context.copyToClipboard(textToCopy: String, confirmationMessage: String? = null) {
        getSystemService<ClipboardManager>()?.setPrimaryClip(ClipData.newPlainText("From Pagewave", textToCopy))
        // The toast appears only up to API 32. From API 33 the system shows its own copy
        // confirmation, so a second message would repeat it. With no message given, the fixed
        // "Copied!" text is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            showShortToast(confirmationMessage ?: "Copied!")
        }
    }

    @JvmName("copyToClipboardResOf")
    fun Context.copyToClipboardRes(textToCopy: String, @StringRes confirmationMessage: Int) {
        copyToClipboard(textToCopy, getString(confirmationMessage))
    }

    @JvmName("getColorByIdOf")
    fun Context.getColorById(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

    @JvmName("getDrawableByIdOf")
    fun Context.getDrawableById(@DrawableRes resId: Int) = AppCompatResources.getDrawable(this, resId)
    /**
     * The non-null assertion throws NullPointerException when the resource cannot be loaded as a
     * drawable, instead of returning null like getDrawableById.
     */
    @JvmName("getDrawableOrThrowOf")
    fun Context.getDrawableOrThrow(@DrawableRes resId: Int) = getDrawableById(resId)!!

    /**
     * Resolves a theme attribute to a color, following a referenced color resource if there is one.
     */
    @JvmName("getColorFromAttrOf")
    fun Context.getColorFromAttr(@AttrRes resId: Int): Int {
        val value = TypedValue()
        // resolveData = true follows attribute references down to the final value.
        theme.resolveAttribute(resId, value, true)
        val resourceId = value.resourceId
        // A nonzero resourceId means the attribute points at a color resource, for example a color
        // state list, so it is loaded through ContextCompat. A zero means the attribute held a
        // literal color, which is already in data. If the attribute is not in the theme, both
        // fields keep their defaults and the result is 0.
        return if (resourceId != 0) getColorById(resourceId) else value.data
    }

    @JvmName("setTintColorOf")
    fun Drawable.setTintColor(@ColorInt color: Int, mode: BlendModeCompat) {
        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    @JvmName("tintDrawableOf")
    fun Drawable.tintDrawable(@ColorInt color: Int): Drawable {
        // mutate() detaches this drawable from state it shares with other drawables loaded from
        // the same resource, so the color filter does not tint those as well.
        mutate()
        setTintColor(color, BlendModeCompat.SRC_IN)
        return this
    }

    /**
     * From API 24 a configuration holds a locale list and the first entry is the main locale.
     * Older versions expose only the single deprecated locale field. Both branches throw if the
     * value is null.
     */
    @get:JvmName("localeCompatOf")
    val Configuration.localeCompat: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0]!! else @Suppress("DEPRECATION") locale!!

    @Suppress("NAME_SHADOWING")
    @JvmName("getQuantityStringFormattedOf")
    fun Resources.getQuantityStringFormatted(@PluralsRes id: Int, quantity: Int?, format: ((quantity: Int) -> String)?): String? {
        // A null quantity returns null without looking up the resource. Otherwise format turns the
        // count into the argument for the string. For example, quantity 3 with format { "3" }
        // calls getQuantityString(id, 3, "3"), which picks the plural form for 3 and fills its
        // placeholder. Without format, the plural text is returned unformatted.
        return quantity?.let {
            if (format == null) {
                getQuantityString(id, quantity)
            } else {
                getQuantityString(id, quantity, format(quantity))
            }
        }
    }

    @JvmName("findCurrentViewHolderOf")
    fun <T : RecyclerView.ViewHolder> ViewPager2.findCurrentViewHolder(): T? {
        // ViewPager2 keeps its pages in an inner RecyclerView, which is its first child. The
        // holder is looked up by the adapter position of the current page, so the result is null
        // if that page is not laid out yet.
        val recyclerView = this[0] as RecyclerView
        return recyclerView.findViewHolderForAdapterPosition(currentItem) as? T
    }

    @JvmName("hideSoftInputFromWindowOf")
    fun Context.hideSoftInputFromWindow(view: View) {
        //hide keyboard
        getSystemService<InputMethodManager>()
            ?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    @JvmName("hideKeyboardForViewOf")
    fun View.hideKeyboardForView() {
        context.hideSoftInputFromWindow(this)
    }

    @JvmName("hideKeyboardInActivityOf")
    fun Activity.hideKeyboardInActivity() {
        // Any view in the activity carries the same window token, so the content root is enough to
        // hide the keyboard for the whole window.
        findViewById<View>(android.R.id.content)?.also { it.hideKeyboardForView() }
    }

    @JvmName("isBundledAppOf")
    fun Context.isBundledApp(): Boolean {
        var isSystem = false
        try {
            val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // The app counts as bundled if either flag is set: installed on the system image, or a
            // system app that has since been updated. If the package cannot be found, the result
            // stays false.
            val mask = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
            isSystem = info.flags and mask != 0
        } catch (ex: PackageManager.NameNotFoundException) {
            // Ignore.
        }
        return isSystem
    }

    @JvmName("isInNightModeOf")
    fun Context.isInNightMode(): Boolean {
        // uiMode packs several fields, so the night bits are masked out before comparing. An
        // undefined or "no" night value gives false.
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Each consume helper reads the extra and then removes it from the intent. A later read of the
     * same intent object, for example after the activity is recreated with it, then gets the
     * default or null instead of handling the value twice.
     */
    @JvmName("consumeBooleanExtraOf")
    fun Intent.consumeBooleanExtra(name: String, defaultValue: Boolean) = getBooleanExtra(name, defaultValue).also { removeExtra(name) }
    @JvmName("consumeIntExtraOf")
    fun Intent.consumeIntExtra(name: String, defaultValue: Int) = getIntExtra(name, defaultValue).also { removeExtra(name) }
    @JvmName("consumeStringExtraOf")
    fun Intent.consumeStringExtra(name: String) = getStringExtra(name).also { removeExtra(name) }

    /**
     * Set text, and set View to visible if there is non-blank text, else set to gone.
     */
    @JvmName("setTextOrHideOf")
    fun TextView.setTextOrHide(sequence: CharSequence?) {
        text = sequence
        // Blank text counts as empty, so a view given "  " or null is hidden. The text is still
        // set in that case.
        isVisible = !sequence.isNullOrBlank()
    }

    /**
     * Set View visibility to gone or visible, depending on if the given ImageDrawable is null.
     */
    @JvmName("setImageOrHideOf")
    fun ImageView.setImageOrHide(drawable: Drawable?) {
        setImageDrawable(drawable)
        isVisible = drawable != null
    }

    @JvmName("setImageTintOf")
    fun ImageView.setImageTint(@ColorInt color: Int?) {
        // A null color clears the image tint. A color becomes a single-color state list that
        // applies in every view state.
        imageTintList = if (color == null) null else ColorStateList.valueOf(color)
    }

    // ---- the same helpers as plain static calls: AndroidUtils.name(receiver, ..) -------------

    /** This object, for callers that write `AndroidUtils.instance.x(..)`. */
    val instance: AndroidUtils get() = this

    /**
     * Converts with whitespace collapsing on, the default of htmlToPlainText.
     */
    fun String.toPlainText(): String = htmlToPlainText()

    @JvmStatic fun showShortToast(context: Context, text: CharSequence) = context.showShortToast(text)
    /**
     * Any value is shown through toString(); a null message shows the text "null".
     */
    @JvmStatic fun showShortToast(context: Context, message: Any?) = context.showShortToast(message.toString())
    @JvmStatic fun showShortToastRes(context: Context, @StringRes resId: Int) = context.showShortToastRes(resId)
    @JvmStatic fun showToast(context: Context, @StringRes resId: Int) = context.showShortToastRes(resId)
    @JvmStatic fun showMessage(context: Context, text: CharSequence) = context.showShortToast(text)
    @JvmStatic fun showLongToast(context: Context, text: CharSequence) = context.showLongToast(text)
    @JvmStatic fun showLongToast(context: Context, @StringRes resId: Int) = context.showLongToastRes(resId)
    @JvmStatic fun showLongToastRes(context: Context, @StringRes resId: Int) = context.showLongToastRes(resId)
    @JvmStatic fun focusAndShowKeyboard(view: View) = view.focusAndShowKeyboard()
    @JvmStatic @JvmOverloads
    fun copyToClipboard(context: Context, textToCopy: String, confirmationMessage: String? = null) = context.copyToClipboard(textToCopy, confirmationMessage)
    @JvmStatic fun copyToClipboardRes(context: Context, textToCopy: String, @StringRes confirmationMessage: Int) = context.copyToClipboardRes(textToCopy, confirmationMessage)
    @JvmStatic fun getColorById(context: Context, @ColorRes id: Int): Int = context.getColorById(id)
    @JvmStatic fun getColor(context: Context, @ColorRes id: Int): Int = context.getColorById(id)
    @JvmStatic fun getDrawableById(context: Context, @DrawableRes resId: Int): Drawable? = context.getDrawableById(resId)
    @JvmStatic fun getDrawableOrThrow(context: Context, @DrawableRes resId: Int): Drawable = context.getDrawableOrThrow(resId)
    @JvmStatic fun getColorFromAttr(context: Context, @AttrRes resId: Int): Int = context.getColorFromAttr(resId)
    @JvmStatic fun resolveThemeColor(context: Context, @AttrRes resId: Int): Int = context.getColorFromAttr(resId)
    @JvmStatic fun getThemeColor(context: Context, @AttrRes resId: Int): Int = context.getColorFromAttr(resId)
    @JvmStatic fun themeColorAttr(context: Context, @AttrRes resId: Int): Int = context.getColorFromAttr(resId)
    @JvmStatic fun setTintColor(drawable: Drawable, @ColorInt color: Int, mode: BlendModeCompat) = drawable.setTintColor(color, mode)
    @JvmStatic fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable = drawable.tintDrawable(color)
    @JvmStatic fun tint(drawable: Drawable, @ColorInt color: Int): Drawable = drawable.tintDrawable(color)
    @JvmStatic fun setTint(view: ImageView, @ColorInt color: Int?) = view.setImageTint(color)
    @JvmStatic fun getLocaleCompat(configuration: Configuration): Locale = configuration.localeCompat
    /**
     * Same null and format rules as the Resources extension above.
     */
    @JvmStatic fun getQuantityStringFormatted(resources: Resources, @PluralsRes id: Int, quantity: Int?, format: ((quantity: Int) -> String)?): String? =
        resources.getQuantityStringFormatted(id, quantity, format)
    @JvmStatic fun hideKeyboardForView(view: View) = view.hideKeyboardForView()
    @JvmStatic fun hideSoftKeyboard(view: View) = view.hideKeyboardForView()
    @JvmStatic fun hideKeyboardInActivity(activity: Activity) = activity.hideKeyboardInActivity()
    @JvmStatic fun isSystemApp(context: Context): Boolean = context.isBundledApp()
    @JvmStatic fun isInNightMode(context: Context): Boolean = context.isInNightMode()
    @JvmStatic fun consumeBooleanExtra(intent: Intent, name: String, defaultValue: Boolean) = intent.consumeBooleanExtra(name, defaultValue)
    @JvmStatic fun consumeIntExtra(intent: Intent, name: String, defaultValue: Int) = intent.consumeIntExtra(name, defaultValue)
    @JvmStatic fun consumeStringExtra(intent: Intent, name: String): String? = intent.consumeStringExtra(name)
    @JvmStatic fun setTextOrHide(view: TextView, sequence: CharSequence?) = view.setTextOrHide(sequence)
    @JvmStatic fun setImageOrHide(view: ImageView, drawable: Drawable?) = view.setImageOrHide(drawable)
    @JvmStatic fun setImageTint(view: ImageView, @ColorInt color: Int?) = view.setImageTint(color)
    @JvmStatic fun contextOf(view: View): Context = view.context

    /**
     * From API 33 the typed overload checks the class itself. Older versions use the deprecated
     * untyped call, and the safe cast returns null when the stored value is missing or has another
     * type. Being inline and reified, this can only be called from Kotlin.
     */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    inline fun <reified T : java.io.Serializable> getSerializableExtra(intent: Intent, name: String): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getSerializableExtra(name, T::class.java) else intent.getSerializableExtra(name) as? T
}
