package community

import flipboard.util.FlipLog

val topicSource = FlipLog.getOrCreate("follow_discovery_topic")

/** The follow-discovery log under the name its callers use. */
object FollowDiscoveryUsage {
    val log: FlipLog
        get() = topicSource
}
