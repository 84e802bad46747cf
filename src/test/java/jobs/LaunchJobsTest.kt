package jobs

import com.google.gson.JsonParser
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.InstallReferrerTracker
import jobs.AppDriver.follow
import jobs.AppDriver.launcherIntent
import jobs.AppDriver.manager
import jobs.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URLEncoder

class LaunchJobsTest : JobTest() {
    /**
     * Job 1: the launcher icon opens the first-launch flow on the first run; a "flip it" link that the store passed
     * on at install is lengthened and stored, and the next launch opens it; later runs open the home carousel.
     */
    @Test
    fun launcherOpensFirstLaunchThenHome() {
        assertTrue(follow(launcherIntent()) is FirstLaunchCoverActivity)
        val target = "flipboard://showsection/flipboard/topic%252Fscience"
        val shortLink = JsonParser.parseString(UserActions.post("/v1/social/shortenURL", "url" to target))
            .asJsonObject["result"].asString
        // the install referrer as the store's referrer service hands it to the app
        InstallReferrerTracker::class.java.getDeclaredMethod("handleReferrerUrl", String::class.java, Long::class.java)
            .apply { isAccessible = true }
            .invoke(InstallReferrerTracker, "flipit=" + URLEncoder.encode(shortLink, "UTF-8"), System.currentTimeMillis())
        waitUntil(what = "the stored referral") { manager.preferences.contains("key_playstore_flipit_redirect") }
        val referred = follow(launcherIntent())
        assertTrue("opened $referred", referred is SectionActivity)
        assertEquals("flipboard/topic%2Fscience", referred.intent.getStringExtra("extra_section_id"))
        manager.markFirstLaunchDone()
        assertTrue(follow(launcherIntent()) is HomeCarouselActivity)
    }
}
