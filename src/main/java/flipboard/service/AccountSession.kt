/*
 * Pairs an Account with the UserSession it is scoped to.
 */
package flipboard.service

class AccountSession(user: UserSession, val account: Account) : UserScoped(user)
