/*
 * UserScoped wrapper that holds only a UserSession and no further state.
 */
package flipboard.service

class UserSession2(user: UserSession) : UserScoped(user)
