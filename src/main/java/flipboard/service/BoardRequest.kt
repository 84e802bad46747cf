/*
 * Request object holding a user session and the remote id of a board.
 */
package flipboard.service

internal class BoardRequest(user: UserSession, val boardRemoteId: String) : UserScoped(user)
