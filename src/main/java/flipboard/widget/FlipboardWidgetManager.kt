package flipboard.widget

import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import hb.a_2

class FlipboardWidgetManager {
    private object WidgetPreferencesProvider : Function0<SharedPreferences> {
        override fun invoke(): SharedPreferences {
            val context = FlipboardManager.instance.appContext
            return a_2.a(context, a_2.a_3.widget_state)
        }
    }
}
