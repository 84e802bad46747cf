/*
 * Sealed base for topic entries, holding an integer type and an optional name.
 */
package flipboard.activities

sealed class TopicEntry(val type: Int, val topicName: String?) {
}
