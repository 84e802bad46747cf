/*
 * Pairs a user session with one section as a user-scoped request.
 */
package flipboard.service

class SectionRequest(user: UserSession, val section: Section) : UserScoped(user)
