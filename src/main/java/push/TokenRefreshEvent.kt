/*
 * Relay event carrying a refreshed FCM token for a locally syncing user.
 */
package push

class TokenRefreshEvent(private val token: String) : PushEvent()
