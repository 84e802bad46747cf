package app.settings

import android.content.Context
import androidx.preference.Preference
import flipboard.service.BaseUrlSettings

// After setting a new Flap base URL, show restart dialog
internal class FlapBaseUrlSummaryUpdater(
    private val preference: Preference,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        preference.summary = BaseUrlSettings.baseUrl
        AppRestarter.showRestartDialog(context, "Flap base URL changed")
    }
}
