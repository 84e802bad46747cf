/*
 * Forwards custom tab remote-view clicks to the shared CoreActionsBar, with the clicked view id
 * and the menu action title read from the intent.
 */
package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import customtabs.CoreActionsBar

class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Falls back to -1 when the intent has no clicked id.
        val id = intent.getIntExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, -1)
        val title = intent.getStringExtra("extra_menu_item_action")
        CoreActionsBar.instance.handleActionClick(
            context, id, title
        )
    }
}
