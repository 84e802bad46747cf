package util

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** The layout direction of text in [language] (an ISO code such as "ar"): RTL or LTR. */
fun layoutDirectionOf(language: String?): Int {
    if (language.isNullOrBlank()) return View.LAYOUT_DIRECTION_LTR
    return if (TextUtils.getLayoutDirectionFromLocale(Locale(language)) == View.LAYOUT_DIRECTION_RTL) {
        View.LAYOUT_DIRECTION_RTL
    } else {
        View.LAYOUT_DIRECTION_LTR
    }
}
