/*
 * A UserScoped value for a session whose isTitlesChanged defaults to false; @JvmOverloads lets
 * Java callers omit it.
 */
package flipboard.service

class UserTitlesUpdate @JvmOverloads constructor(user: UserSession, val isTitlesChanged: Boolean = false) : UserScoped(user)
