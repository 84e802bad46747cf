/*
 * Relay event carrying a received push message's data map and context.
 */
package push

import android.content.Context

class NotificationReceivedEvent(private val context: Context, private val data: Map<String, String>) : PushEvent()
