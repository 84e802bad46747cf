/*
 * The AndroidUtils view and resource helpers as top-level functions, in both the extension form
 * (`textView.setTextOrHide(text)`) and the plain form (`setTextOrHide(textView, text)`).
 */
package app.util2

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

fun TextView.setTextOrHide(sequence: CharSequence?) = AndroidUtils.setTextOrHide(this, sequence)
/**
 * An extension on TextView compiles to the same JVM signature as this plain form, so the JvmName
 * gives this one its own JVM name; without it the file would not compile. The same holds for the
 * other JvmName lines below.
 */
@JvmName("setTextOrHideOn") fun setTextOrHide(view: TextView, sequence: CharSequence?) = AndroidUtils.setTextOrHide(view, sequence)

fun Context.getColorById(@ColorRes id: Int): Int = AndroidUtils.getColorById(this, id)
@JvmName("getColorByIdOn") fun getColorById(context: Context, @ColorRes id: Int): Int = AndroidUtils.getColorById(context, id)
/**
 * A second name for getColorById, kept as an extension only; because it has its own name, no
 * JvmName is needed.
 */
fun Context.getColorCompat(@ColorRes id: Int): Int = AndroidUtils.getColorById(this, id)

fun Context.resolveThemeColor(@AttrRes attr: Int): Int = AndroidUtils.resolveThemeColor(this, attr)
@JvmName("resolveThemeColorOn") fun resolveThemeColor(context: Context, @AttrRes attr: Int): Int = AndroidUtils.resolveThemeColor(context, attr)
fun Context.getAttrColor(@AttrRes attr: Int): Int = AndroidUtils.resolveThemeColor(this, attr)

fun getDrawableById(context: Context, @DrawableRes resId: Int): Drawable? = AndroidUtils.getDrawableById(context, resId)

fun Context.copyToClipboard(text: String, confirmationMessage: String? = null) = AndroidUtils.copyToClipboard(this, text, confirmationMessage)
/**
 * The default for confirmationMessage only helps Kotlin callers; with no JvmOverloads, Java
 * callers must pass all three arguments.
 */
@JvmName("copyToClipboardOn") fun copyToClipboard(context: Context, text: String, confirmationMessage: String? = null) =
    AndroidUtils.copyToClipboard(context, text, confirmationMessage)

fun showShortToast(context: Context, text: CharSequence) = AndroidUtils.showShortToast(context, text)

/**
 * Read through AndroidUtils on every access; nothing is cached.
 */
val Context.isInNightMode: Boolean get() = AndroidUtils.isInNightMode(this)
