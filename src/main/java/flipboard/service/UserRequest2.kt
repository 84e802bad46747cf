/*
 * Request object holding only a user session, which it passes to UserScoped.
 */
package flipboard.service

internal class UserRequest2(user: UserSession) : UserScoped(user)
