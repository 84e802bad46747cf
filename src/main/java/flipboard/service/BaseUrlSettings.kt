/*
 * Keeps a persisted override for the Flap base URL and provides the dialogs used to change it.
 * baseUrl returns the stored override, or the prod URL when it is null. The chooser lists a
 * follow-default entry, saved custom URLs, the built-in URLs and an add entry. Picking the add
 * entry dismisses the chooser and opens a text dialog, and closing that dialog reopens the
 * chooser, so the list is rebuilt with any URL just saved.
 */
package flipboard.service

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import dialog.AlertDialogBuilder
import app.ads2.setTitleUpperCase
import flipboard.core.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import app.util.LazyDelegateFactory
import app.util2.AndroidUtils
import app.util2.PreferenceDelegates

object BaseUrlSettings {

    /**
     * Insertion-ordered, so the chooser lists these in this order; also used to turn away custom
     * URLs that repeat one.
     */
    private val defaultBaseUrls = linkedSetOf(
        "https://prod.service.example",
        "https://gumby.service.example",
        "https://staging.service.example"
    )

    /**
     * Null means follow the default; both the first chooser entry and Reset store null.
     */
    private var baseUrlOverride: String? by LazyDelegateFactory.lazyPrefs {
        with(PreferenceDelegates) { settingsPrefs.stringPreference("pref_key_flap_base_url_override") }
    }

    /**
     * Null until a first custom URL is added, and again after Reset.
     */
    private var baseUrlCustomOverrides: Set<String>? by LazyDelegateFactory.lazyPrefs {
        with(PreferenceDelegates) { settingsPrefs.stringSetPreference("pref_key_flap_base_url_custom_overrides_set") }
    }

    @JvmStatic
    val baseUrl: String
        get() = baseUrlOverride ?: "https://prod.service.example"

    fun showBaseUrlOverrideDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val options: Array<String>
        // The set keeps insertion order and drops repeats, so a saved URL appears once; the add
        // entry must stay last because the click handler tests lastIndex.
        options = mutableSetOf<String>().apply {
            add("(Follow app default):\nhttps://prod.service.example")
            baseUrlCustomOverrides?.let { customOverrides -> addAll(customOverrides) }
            addAll(defaultBaseUrls)
            add("(Add custom URL\u2026)")
        }.toTypedArray()
        var selectedIndex = if (baseUrlOverride == null) 0 else options.indexOf(baseUrlOverride)
        AlertDialogBuilder(context)
            .setTitleUpperCase("Override Flap base URL")
            .setSingleChoiceItems(options, selectedIndex) { dialogInterface, index ->
                selectedIndex = index
                if (index == options.lastIndex) {
                    dialogInterface.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done_button) { _, _ ->
                val before = baseUrl
                baseUrlOverride = when (selectedIndex) {
                    0    -> null
                    else -> options.getOrNull(selectedIndex)
                }
                if (before != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                val before = baseUrl
                baseUrlCustomOverrides = null
                baseUrlOverride = null
                if (before != baseUrl) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
        // Prefill a URL template and place the cursor right after the scheme so the host can be typed.
        editText.setText("https://.service.example", TextView.BufferType.EDITABLE)
        editText.setSelection(8)
        AlertDialogBuilder(context)
            .setTitleUpperCase("Enter custom Flap base URL")
            .setView(view)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val customBaseUrl = editText.text.toString().trim()
                if (customBaseUrl.toHttpUrlOrNull() == null) {
                    AndroidUtils.showLongToast(context, "Custom Flap base URL is invalid!")
                } else if (customBaseUrl !in defaultBaseUrls) {
                    val existingOverrides = baseUrlCustomOverrides
                    val newOverrides: MutableSet<String> = if (existingOverrides == null) {
                        LinkedHashSet<String>()
                    } else {
                        // Copy into a new set and assign it back, so the stored preference is
                        // replaced rather than changed in place.
                        existingOverrides.toMutableSet()
                    }
                    newOverrides.add(customBaseUrl)
                    baseUrlCustomOverrides = newOverrides
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener {
                // Runs after Add, Cancel or any other dismissal, returning to the chooser with a
                // rebuilt list.
                showBaseUrlOverrideDialog(context, onBaseUrlChanged)
            }
            .create().apply {
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                show()
                editText.requestFocus()
            }
    }

}
