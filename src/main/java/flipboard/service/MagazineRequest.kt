/*
 * Request object holding a user session and the remote id of a magazine.
 */
package flipboard.service

internal class MagazineRequest(user: UserSession, val magazineRemoteId: String) : UserScoped(user)
