/*
 * Request object carrying a user session, a section, a root topic id and an optional title.
 */
package flipboard.service

internal class TopicSectionRequest(user: UserSession, val section: Section, val rootTopicId: String, val title: String?) : UserScoped(user)
