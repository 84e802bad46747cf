/*
 * Open UserScoped holder that pairs a Section with its UserSession, so subclasses can extend it.
 */
package flipboard.service

open class SectionSession(user: UserSession, val section: Section) : UserScoped(user)
