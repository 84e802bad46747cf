package app.ads2

import flipboard.util.FlipLog

/** The log of the video players and of the choice between them. */
object VideoLogHolder {
    @JvmField
    val log: FlipLog = FlipLog.getLog("video")
}
