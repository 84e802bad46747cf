/*
 * Sync request object holding only a user session, which it passes to UserScoped.
 */
package flipboard.service

internal class UserSyncRequest(user: UserSession) : UserScoped(user)
