package jobs

import flipboard.activities.FirstLaunchCoverActivity
import flipboard.gui.board.HomeCarouselActivity
import jobs.AppDriver.follow
import jobs.AppDriver.launcherIntent
import jobs.AppDriver.manager
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchJobsTest : JobTest() {
    /** Job 1: the launcher icon opens the first-launch flow on the first run and the home carousel later. */
    @Test
    fun launcherOpensFirstLaunchThenHome() {
        assertTrue(follow(launcherIntent()) is FirstLaunchCoverActivity)
        manager.markFirstLaunchDone()
        assertTrue(follow(launcherIntent()) is HomeCarouselActivity)
    }
}
