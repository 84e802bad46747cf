/*
 * A UserScoped subclass with no added members, bound to the given UserSession.
 */
package flipboard.service

class FlipboardUserSession(user: UserSession) : UserScoped(user)
