package jobs

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.google.gson.JsonParser
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.InstallReferrerTracker
import jobs.AppDriver.app
import jobs.AppDriver.follow
import jobs.AppDriver.launcherIntent
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.server
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

class LaunchJobsTest : JobTest() {
    /**
     * Job 1: the launcher icon opens the first-launch flow on the first run; a "flip it" link that the store passed
     * on at install is lengthened and stored, and the next launch opens it; later runs open the home carousel.
     */
    @Test
    fun launcherOpensFirstLaunchThenHome() {
        assertTrue(follow(launcherIntent()) is FirstLaunchCoverActivity)
        AppDriver.closeAll()
        val target = "flipboard://showsection/flipboard/topic%252Fscience"
        val shortLink = JsonParser.parseString(UserActions.post("/v1/social/shortenURL", "url" to target))
            .asJsonObject["result"].asString
        // the install referrer as the store's referrer service hands it to the app, while no screen is open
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

    /**
     * Job 53: in the partner build, the "show home feed" link sends the user to the full app's store page while the
     * full app is absent, and to the full app's launcher alias once it is installed.
     */
    @Test
    fun partnerBuildRoutesHomeLinkToFullApp() {
        manager.markFirstLaunchDone()
        FlipboardManager.isBoxerBuild = true
        try {
            fun openHomeLink() = nextStarted(start(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showhomefeed")).setPackage(app.packageName)))!!
            val store = openHomeLink()
            assertEquals("com.android.vending", store.`package`)
            assertEquals("flipboard.app", store.data?.getQueryParameter("id"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "flipboard.app"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "flipboard.app"; enabled = true }
            })
            assertEquals("flipboard.activities.LaunchActivityAlias", openHomeLink().component?.className)
        } finally {
            FlipboardManager.isBoxerBuild = false
        }
    }

    /** Job 44: a signed-out reader taps the sign-in link that the e-mail brought; the sign-in screen signs them in and home opens. */
    @Test
    fun signInLinkSignsInSignedOutReader() {
        manager.markFirstLaunchDone()
        UserActions.post("/v1/flipboard/requestMagicLink", "email" to "reader@example.invalid")
        // the token the e-mail carries
        val links = server.store().javaClass.getDeclaredField("magicLinks").apply { isAccessible = true }.get(server.store()) as Map<*, *>
        val link = Uri.parse("https://flipboard.com/login?email=reader%40example.invalid&token=" + links["reader@example.invalid"])
        val shown = follow(Intent(Intent.ACTION_VIEW, link).setPackage(app.packageName))
        waitUntil(what = "the sign-in, on $shown") { manager.currentUser.isLoggedIn }
        assertEquals("1001", manager.currentUser.uid)
        // the sign-in screen may still be waiting for the server when follow returns
        var home = shown
        waitUntil(what = "home after the sign-in, on $shown") {
            if (home !is HomeCarouselActivity) nextStarted(home)?.let { home = follow(it) }
            home is HomeCarouselActivity
        }
    }
}
