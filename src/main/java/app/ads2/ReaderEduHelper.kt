/*
 * Shows a one-time popover that explains the reader view, and reports whether the reader view is
 * enabled. showEduIfNeeded checks a config flag and a preference, then shows the popover and sets
 * the preference so it does not appear again.
 */
package app.ads2

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import flipboard.core.R
import flipboard.gui.PopoverWindow
import flipboard.service.ConfigHolder
import flipboard.service.ConfigSettingStore
import flipboard.service.getSettingsPrefs
import java.util.Locale

object ReaderEduHelper {
    private fun shouldShowEdu(): Boolean {
        return ConfigSettingStore.getConfig().readerEduEnabled && !getSettingsPrefs().getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderEnabled(): Boolean {
        // The default locale's string form, such as "en_US", must not appear in the configured
        // blacklist.
        return ConfigHolder.get().readerEnabled && !ConfigHolder.get().readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }

    private fun showEduPopup(context: Context, anchorView: View) {
        val popoverWindow = PopoverWindow(context, anchorView, PopoverWindow.Orientation.VERTICAL, false, null,
                R.string.reader_view_edu_text, null, true, null, { popupWindow: PopupWindow -> popupWindow.dismiss() })

        popoverWindow.setOutsideTouchable(true)
        popoverWindow.dismissOnContentTap = true
        popoverWindow.show()

        // Marked as visited right after showing, so the popover appears at most once while this
        // preference is kept.
        val editor = getSettingsPrefs().edit()
        editor.putBoolean("reader_view_visited", true)
        editor.apply()
    }

    fun showEduIfNeeded(context: Context, anchorView: View) {
        if (shouldShowEdu()) {
            // Deferred onto the anchor's message queue, so the popover is built after work already
            // queued on the UI thread, such as the anchor's layout.
            anchorView.post {
                ReaderEduHelper.showEduPopup(context, anchorView)
            }
        }
    }
}
