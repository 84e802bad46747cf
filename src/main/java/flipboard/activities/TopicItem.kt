/*
 * Topic entry holding a possibly null name, with fixed first argument.
 */
package flipboard.activities

class TopicItem(topicName: String?) : TopicEntry(2, topicName)
