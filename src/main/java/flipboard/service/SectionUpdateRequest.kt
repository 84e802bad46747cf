/*
 * Section update request that passes its user session and section to SectionSession.
 */
package flipboard.service

internal class SectionUpdateRequest(user: UserSession, section: Section) : SectionSession(user, section)
