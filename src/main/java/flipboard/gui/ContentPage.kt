/*
 * A page of the bottom navigation (home carousel, following, explore, notifications, profile): it
 * gives its view and hears when it is entered, with an optional sub-page id and the navigation
 * source, and when it is left.
 */
package flipboard.gui

import android.view.View

interface ContentPage {
    val view: View
    fun onPageEnter(pageId: String?, navFrom: String?)
    fun onPageExit()
}
