package flipboard.preference

import android.content.Context
import androidx.preference.CheckBoxPreference
import flipboard.core.R

class RadioButtonPreference(context: Context) : CheckBoxPreference(context) {
    init {
        widgetLayoutResource = R.layout.preference_widget_radio_button
    }

    // a checked radio button is not unchecked by clicking it again
    override fun onClick() {
        val isChecked = isChecked
        if (!isChecked) {
            super.onClick()
        }
    }
}
