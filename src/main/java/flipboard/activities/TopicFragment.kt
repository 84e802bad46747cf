/*
 * Builds a TopicEntry from a constant 1 and the topic name, which may be null.
 */
package flipboard.activities

class TopicFragment(topicName: String?) : TopicEntry(1, topicName)
