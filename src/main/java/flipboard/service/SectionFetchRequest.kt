/*
 * Section fetch request that passes its user session and section to SectionSession.
 */
package flipboard.service

internal class SectionFetchRequest(user: UserSession, section: Section) : SectionSession(user, section)
