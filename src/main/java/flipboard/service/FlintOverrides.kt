/*
 * Keeps three debug overrides of the ad server in settingsPrefs: the base URL, an ad id and an
 * order id. The getters read the preference on every call and cache nothing, so a saved change
 * shows on the next read. Only the base URL falls back to a default when unset. The three dialog
 * entry points share one private dialog. It writes or removes the preference and then calls
 * onChanged so the caller can react.
 */
package flipboard.service

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.util2.AndroidUtils

/**
 * Debug overrides of the ad server ("Flint"): its base url, and an ad or order to serve instead of
 * the one the server picks. Kept in the settings preferences; none is set normally.
 */
object FlintOverrides {
    private const val DEFAULT_BASE_URL = "https://flint.newsreader.example/"
    private const val PREF_BASE_URL = "pref_key_flint_base_url_override"
    private const val PREF_AD_OVERRIDE = "pref_key_flint_ad_override"
    private const val PREF_ORDER_OVERRIDE = "pref_key_flint_order_override"

    @JvmStatic
    fun getDefaultBaseUrl(): String = DEFAULT_BASE_URL

    /**
     * The JvmName keeps this getter from clashing with the explicit getBaseUrl() below on the JVM.
     */
    @get:JvmName("baseUrlValue")
    val baseUrl: String
        get() = settingsPrefs.getString(PREF_BASE_URL, null) ?: DEFAULT_BASE_URL

    @JvmStatic
    fun getBaseUrl(): String = baseUrl

    /** The ad id the server is asked to serve, or null. */
    @JvmStatic
    fun getAdOverride(): String? = settingsPrefs.getString(PREF_AD_OVERRIDE, null)

    /** The order (campaign) id the server is asked to serve, or null. */
    @JvmStatic
    fun getOrderOverride(): String? = settingsPrefs.getString(PREF_ORDER_OVERRIDE, null)

    fun showBaseUrlDialog(context: Context, onChanged: () -> Unit) =
        showOverrideDialog(context, "Override ad server base URL", PREF_BASE_URL, baseUrl, isUrl = true, onChanged = onChanged)

    fun showAdOverrideDialog(context: Context, onChanged: () -> Unit) =
        showOverrideDialog(context, "Enter ad ID override", PREF_AD_OVERRIDE, getAdOverride(), isUrl = false, onChanged = onChanged)

    fun showOrderOverrideDialog(context: Context, onChanged: () -> Unit) =
        showOverrideDialog(context, "Enter order ID override", PREF_ORDER_OVERRIDE, getOrderOverride(), isUrl = false, onChanged = onChanged)

    /**
     * The dialog opens with the current value filled in and selected, so typing replaces it.
     */
    private fun showOverrideDialog(context: Context, title: String, prefKey: String, current: String?, isUrl: Boolean, onChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        editText.setText(current)
        editText.selectAll()
        MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setView(view)
            .setPositiveButton(R.string.confirm_button) { _, _ ->
                val value = editText.text.toString().trim().takeIf { it.isNotEmpty() }
                // An invalid URL is reported and nothing is saved. Only the base-URL dialog checks
                // this.
                if (isUrl && value != null && value.toHttpUrlOrNull() == null) {
                    AndroidUtils.showLongToast(context, "The URL is invalid!")
                } else if (value != current) {
                    settingsPrefs.edit().putString(prefKey, value).apply()
                    onChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton(R.string.remove_button) { _, _ ->
                settingsPrefs.edit().remove(prefKey).apply()
                // Remove always clears the key and calls onChanged, even when no override was
                // stored.
                onChanged()
            }
            .create().apply {
                // Asks for the soft keyboard to be shown. The dialog is shown before the field
                // takes focus.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                editText.requestFocus()
            }
    }
}
