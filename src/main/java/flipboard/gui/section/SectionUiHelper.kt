/*
 * Common set-up of the root view of a screen that hosts section pages.
 */
package flipboard.gui.section

import android.app.Activity
import android.view.View
import app.util2.AndroidUtils
import flipboard.core.R

object SectionUiHelper {
    /** Gives [rootView] the theme's page background, so pages sliding over it stay opaque. */
    fun setupRootView(activity: Activity, rootView: View) {
        rootView.setBackgroundColor(AndroidUtils.getThemeColor(activity, R.attr.backgroundDefault))
    }
}
