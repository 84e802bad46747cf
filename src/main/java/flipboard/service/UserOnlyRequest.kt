/*
 * User-scoped request that carries only the user session.
 */
package flipboard.service

class UserOnlyRequest(user: UserSession) : UserScoped(user)
