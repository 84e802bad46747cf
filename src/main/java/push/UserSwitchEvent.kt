/*
 * Relay event with the new user, previous user or null, and token.
 */
package push

import flipboard.service.UserSession

class UserSwitchEvent(private val current: UserSession, private val old: UserSession?, private val token: String?) : PushEvent()
