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

    private var lastToast: WeakReference<Toast>? = null

    /**
     * Show at most one Toast, automatically cancels the previous one.
     */
    fun Toast.showSingleToast() {
        lastToast?.get()?.cancel()
        lastToast = WeakReference(this)
        show()
    }

    @JvmStatic
    fun Context.showShortToast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).showSingleToast()
    }

    @JvmStatic
    fun Context.showShortToastRes(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).showSingleToast()
    }

    @JvmStatic
    fun Context.showLongToast(text: CharSequence) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).showSingleToast()
    }

    fun Context.showLongToastRes(@StringRes resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).showSingleToast()
    }

    @JvmStatic
    fun View.focusAndShowKeyboard() {
        requestFocus()
        context.getSystemService<InputMethodManager>()
            ?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

    fun String.htmlToPlainText(trimExtraneousWhitespace: Boolean = true): String {
        var text = parseAsHtml().toString()
        if (trimExtraneousWhitespace) {
            text = text.replace("\\s+".toRegex(), " ")
        }
        return text
    }

    @JvmStatic
    fun Context.copyToClipboard(textToCopy: String, confirmationMessage: String? = null) {
        getSystemService<ClipboardManager>()?.setPrimaryClip(ClipData.newPlainText("From Pagewave", textToCopy))
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            showShortToast(confirmationMessage ?: "Copied!")
        }
    }

    fun Context.copyToClipboardRes(textToCopy: String, @StringRes confirmationMessage: Int) {
        copyToClipboard(textToCopy, getString(confirmationMessage))
    }

    @JvmStatic
    fun Context.getColorById(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

    @JvmStatic
    fun Context.getDrawableById(@DrawableRes resId: Int) = AppCompatResources.getDrawable(this, resId)
    fun Context.getDrawableOrThrow(@DrawableRes resId: Int) = getDrawableById(resId)!!

    /**
     * Resolves a theme attribute to a color, following a referenced color resource if there is one.
     */
    @JvmStatic
    fun Context.getColorFromAttr(@AttrRes resId: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(resId, value, true)
        val resourceId = value.resourceId
        return if (resourceId != 0) getColorById(resourceId) else value.data
    }

    fun Drawable.setTintColor(@ColorInt color: Int, mode: BlendModeCompat) {
        colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(color, mode)
    }

    fun Drawable.tintDrawable(@ColorInt color: Int): Drawable {
        mutate()
        setTintColor(color, BlendModeCompat.SRC_IN)
        return this
    }

    val Configuration.localeCompat: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) locales[0]!! else @Suppress("DEPRECATION") locale!!

    @Suppress("NAME_SHADOWING")
    fun Resources.getQuantityStringFormatted(@PluralsRes id: Int, quantity: Int?, format: ((quantity: Int) -> String)?): String? {
        return quantity?.let {
            if (format == null) {
                getQuantityString(id, quantity)
            } else {
                getQuantityString(id, quantity, format(quantity))
            }
        }
    }

    fun <T : RecyclerView.ViewHolder> ViewPager2.findCurrentViewHolder(): T? {
        val recyclerView = this[0] as RecyclerView
        return recyclerView.e0(currentItem) as? T
    }

    fun Context.hideSoftInputFromWindow(view: View) {
        //hide keyboard
        getSystemService<InputMethodManager>()
            ?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun View.hideKeyboardForView() {
        context.hideSoftInputFromWindow(this)
    }

    @JvmStatic
    fun Activity.hideKeyboardInActivity() {
        findViewById<View>(android.R.id.content)?.also { it.hideKeyboardForView() }
    }

    fun Context.isBundledApp(): Boolean {
        var isSystem = false
        try {
            val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val mask = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
            isSystem = info.flags and mask != 0
        } catch (ex: PackageManager.NameNotFoundException) {
            // Ignore.
        }
        return isSystem
    }

    @JvmStatic
    fun Context.isInNightMode(): Boolean {
        return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    @JvmStatic
    fun Intent.consumeBooleanExtra(name: String, defaultValue: Boolean) = getBooleanExtra(name, defaultValue).also { removeExtra(name) }
    fun Intent.consumeIntExtra(name: String, defaultValue: Int) = getIntExtra(name, defaultValue).also { removeExtra(name) }
    @JvmStatic
    fun Intent.consumeStringExtra(name: String) = getStringExtra(name).also { removeExtra(name) }

    /**
     * Set text, and set View to visible if there is non-blank text, else set to gone.
     */
    @JvmStatic
    fun TextView.setTextOrHide(sequence: CharSequence?) {
        text = sequence
        isVisible = !sequence.isNullOrBlank()
    }

    /**
     * Set View visibility to gone or visible, depending on if the given ImageDrawable is null.
     */
    fun ImageView.setImageOrHide(drawable: Drawable?) {
        setImageDrawable(drawable)
        isVisible = drawable != null
    }

    fun ImageView.setImageTint(@ColorInt color: Int?) {
        imageTintList = if (color == null) null else ColorStateList.valueOf(color)
    }
}
