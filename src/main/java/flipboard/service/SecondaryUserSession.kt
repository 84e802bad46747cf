/*
 * A second UserScoped subclass with no added members, bound to the given UserSession.
 */
package flipboard.service

class SecondaryUserSession(user: UserSession) : UserScoped(user)
