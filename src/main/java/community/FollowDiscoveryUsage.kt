package community

import flipboard.util.FlipLog

val topicSource = FlipLog.getOrCreate("follow_discovery_topic")
