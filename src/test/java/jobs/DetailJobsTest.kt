package jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.TvLocationStore
import app.ads2.YouTubeAppInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.ads2.IntentLauncher
import app.ads2.SignInManager
import android.app.PendingIntent
import android.os.Bundle
import com.flipboard.composeBridge.ComposeBridgeActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.activities.FlipboardTvActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TvVideoActivity
import flipboard.flip.FlipView
import flipboard.media.MediaPlaybackService
import media.playback.MediaPlaybackBridge
import org.robolectric.Robolectric
import flipboard.gui.section.SectionItemLauncher
import flipboard.gui.section.SectionLauncher
import flipboard.model.toValidItem
import flipboard.service.SettingsPrefs
import flipboard.activities.GenericActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.GenericWebFragment
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import jobs.AppDriver.app
import jobs.AppDriver.idle
import jobs.AppDriver.manager
import jobs.AppDriver.server
import jobs.AppDriver.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** What the tests of this group share: signing in as the sign-in screen does, loading a feed, asking the server. */
internal object Group3 {
    /** A phone-sized screen. */
    const val PHONE = "w411dp-h891dp-xxhdpi"

    /**
     * Runs the main looper until [condition] holds, failing after [timeoutMs]; unlike AppDriver.waitUntil the app's
     * clock moves on with real time, so its delayed work (coroutine delays, frames, debounces) runs as on a device.
     */
    fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts this test's app as a new process would: no favourites of an earlier app, no Firebase sessions service (the host has none). */
    fun startAsNewProcess() {
        FavoritesManager.clearFavorites()
        TvLocationStore.setLinks(null)
        TvLocationStore.selectedPosition = -1
        MediaPlaybackBridge::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).declareComponentUnbindable(ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"))
    }

    /** Signs in with a password as the sign-in screen does (SignInManager -> FlipboardApi.login, switchUser, sync). */
    fun signIn(email: String, password: String) {
        var done = false
        var failure: String? = null
        SignInManager.signIn(email, password, null, true, object : SignInManager.SignInResultListener {
            override fun onFailure(errorMessage: String?, credentials: SignInManager.Credentials?) {
                failure = errorMessage ?: "sign-in failed"
            }

            override fun onSuccess(signInMethod: SignInManager.SignInMethod, isLogging: Boolean, credentials: SignInManager.Credentials?) {
                done = true
            }
        })
        Group3.waitFor("sign-in of $email") { done || failure != null }
        assertNull(failure)
        Group3.waitFor("the signed-in user's state") { manager.currentUser.hasUserState() }
    }

    /** The section the app opens for [remoteId], with its first page of items loaded through the feed updater. */
    fun loadSection(remoteId: String): Section {
        val section = manager.user.getSectionByRemoteId(remoteId)
        FeedUpdater.refreshSection(section, false, false)
        Group3.waitFor("items of $remoteId") { section.items.isNotEmpty() }
        return section
    }

    fun item(section: Section, id: String): FeedItem =
        section.items.first { it.id == id || it.primaryItem?.id == id }

    /** Leaves a screen as the back button does (finish, then pause/stop/destroy, as AppDriver.closeAll does). */
    fun leave(activity: Activity) {
        activity.finish()
        AppDriver.closeAll()
    }

    /** Reloads [section] through the feed updater and waits for the new items. */
    fun reload(section: Section) {
        val before = section.items
        FeedUpdater.refreshSection(section, false, false)
        Group3.waitFor("reload of ${section.remoteId}") { section.items !== before && section.items.isNotEmpty() }
    }

    /** The server's answer to [path] (relative to its base URL) for user [uid], as text. */
    fun ask(path: String, uid: Long): String {
        val sep = if (path.contains('?')) "&" else "?"
        return URL(server.baseUrl().trimEnd('/') + "/" + path + sep + "userid=" + uid).readText()
    }

    fun texts(activity: Activity): List<String> =
        all(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps the shown text [text] (its first clickable ancestor) in [activity]. */
    fun clickText(activity: Activity, text: String) {
        var view: View = all(activity.window.decorView).first { it is TextView && it.text.toString() == text && it.isShown }
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /** Opens a feed section the way a tap on it does (SectionLauncher -> SectionActivity) and waits for its items. */
    fun openSection(remoteId: String): SectionActivity {
        val feed = start(SectionLauncher.fromSectionId(remoteId).buildIntent(app, "home_carousel")) as SectionActivity
        waitFor("items of $remoteId") { feed.getSection().items.isNotEmpty() }
        return feed
    }

    /** Flips the feed past its header page to its first page of stories, as the user's first swipe does. */
    fun flipToStories(feed: SectionActivity) {
        var shown: FlipView? = null
        waitFor("the feed's pages") {
            shown = all(feed.window.decorView).filterIsInstance<FlipView>().firstOrNull { it.isShown }
            (shown?.pageCount ?: 0) > 1
        }
        val pager = shown!!
        // a feed whose pages are rebuilt when more of its items arrive shows its first page again: swipe once more
        waitFor("the first page of stories") {
            if (pager.currentPageIndex == 0) pager.flipNext()
            pager.currentPageIndex == 1
        }
    }

    /** Taps the card of story [id] on the feed's screen and returns what it starts. */
    fun tapCard(feed: SectionActivity, id: String): Intent? {
        all(feed.window.decorView).first { (it.tag as? FeedItem)?.id == id && it.isClickable && it.isShown }.performClick()
        idle()
        return shadowOf(feed).nextStartedActivity
    }

    /** Taps item [id] of the feed (SectionItemLauncher, as the feed's cards do) and returns what it starts. */
    fun tapItem(feed: SectionActivity, id: String): Intent? {
        val section = feed.getSection()
        SectionItemLauncher.openItem(item(section, id).toValidItem()!!, section, activity = feed, wasPreselected = false,
            viewToAnimateFrom = null, navFrom = "layout")
        idle()
        return shadowOf(feed).nextStartedActivity
    }

    /** An app of package [pkg] whose activity views links of [scheme], as a device has (a browser, the YouTube app). */
    fun installViewer(pkg: String, scheme: String) {
        val viewer = ComponentName(pkg, "$pkg.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /** Waits until the station section [remoteId] that the local TV screen opened has loaded the story [title]. */
    fun waitForStationFeed(what: String, remoteId: String, title: String) =
        waitFor(what) { manager.currentUser.findSectionById(remoteId)?.items.orEmpty().any { it.title == title } }

    inline fun <reified T : View> find(root: View): T? = all(root).filterIsInstance<T>().firstOrNull()

    fun all(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else listOf(root)
}

class DetailJobsTest : JobTest() {
    @Before
    fun newProcess() = Group3.startAsNewProcess()

    /** Job 11: a tap on a story of a feed opens it in the detail screen, which loads the story's page and marks it read. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun itemOfSectionOpensInDetailWebView() {
        val feed = Group3.openSection("flipboard/topic%2Fsports")
        val section = feed.getSection()
        val item = Group3.item(section, "sports-1")
        assertFalse("read before opening", item.isRead())
        Group3.flipToStories(feed)
        val detail = start(Group3.tapCard(feed, "sports-1")!!)
        assertTrue(detail is DetailActivity)
        assertFalse(detail.isFinishing)
        val web = Group3.find<WebView>(detail.window.decorView)
        assertNotNull("detail shows a web view", web)
        assertEquals(item.sourceURL, shadowOf(web).lastLoadedUrl)
        Group3.waitFor("read reported") { manager.pendingItems.isEmpty() && !manager.markingAsRead.get() }
        Group3.reload(section)
        assertTrue(Group3.item(section, "sports-1").isRead())
    }

    /** Job 11: with mobile data set to "disabled" off wifi the detail screen refuses to open. */
    @Test
    fun detailRefusesWhenMobileDataDisabled() {
        val section = Group3.loadSection("flipboard/topic%2Fnews")
        manager.networkManager.mobileDataSetting = "disabled"
        val detail = start(IntentLauncher.getDetailIntent(app, "news-1", section.remoteId, "section"))
        assertTrue(detail.isFinishing)
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertNull(Group3.find<WebView>(detail.window.decorView))
    }

    /** Job 13: licences and terms of use open in the generic fragment host with a toolbar; an account screen in GenericActivity. */
    @Test
    fun genericHostsShowLicencesWebPageAndAccountScreen() {
        val licences = start(GenericFragmentActivity.createIntent(app, "Licences", GenericFragmentActivity.LICENSES_FRAGMENT, "settings"))
        assertNotNull((licences as GenericFragmentActivity).supportFragmentManager.findFragmentByTag("generic_fragment_type")?.view)
        assertEquals("Licences", licences.findViewById<androidx.appcompat.widget.Toolbar>(flipboard.core.R.id.toolbar).title)

        val terms = "https://help.example.invalid/terms"
        IntentLauncher.openUrl(licences, "Terms", terms, "settings")
        val host = start(shadowOf(licences).nextStartedActivity) as GenericFragmentActivity
        val fragment = host.supportFragmentManager.findFragmentByTag("generic_fragment_type")
        assertTrue(fragment is GenericWebFragment)
        assertEquals(terms, shadowOf(Group3.find<WebView>(fragment!!.requireView())).lastLoadedUrl)
        assertNotNull(host.findViewById<View>(flipboard.core.R.id.toolbar))

        val account = start(GenericActivity.createIntent(app, 0))
        assertFalse(account.isFinishing)
        assertEquals(1, account.findViewById<ViewGroup>(flipboard.core.R.id.fragment_container).childCount)
    }

    /** Job 12: with "open in custom tab" on, a post opens in a custom tab whose like and comment taps reach the app. */
    @Test
    fun customTabActionsReachTheAppsHandlers() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        SettingsPrefs.getSettingsPrefs().edit().putBoolean("pref_key_open_posts_in_custom_tab", true).commit()
        val feed = Group3.openSection("flipboard/topic%2Fnews")
        val url = Group3.item(feed.getSection(), "news-2").sourceURL
        val tab = Group3.tapItem(feed, "news-2")!!
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(url, tab.dataString)

        // the browser sends the bar's pending intent with the tapped view's id
        @Suppress("DEPRECATION")
        val barTap = tab.getParcelableExtra<PendingIntent>(CustomTabsIntent.EXTRA_REMOTEVIEWS_PENDINGINTENT)!!
        barTap.send(app, 0, Intent().putExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, flipboard.core.R.id.custom_tabs_core_actions_like_action))
        Group3.waitFor("the like on the server") { Group3.ask("v1/social/likes/1001?oid=news-2", 1001).contains("Riley Reader") }

        @Suppress("DEPRECATION")
        val menu = tab.getParcelableArrayListExtra<Bundle>(CustomTabsIntent.EXTRA_MENU_ITEMS)!!
        val comment = menu.first { it.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE) == app.getString(flipboard.core.R.string.social_action_commentary) }
        @Suppress("DEPRECATION")
        comment.getParcelable<PendingIntent>(CustomTabsIntent.KEY_PENDING_INTENT)!!.send()
        idle()
        assertEquals(ComposeBridgeActivity::class.java.name, shadowOf(feed).nextStartedActivity?.component?.className)
    }

    /** Job 14: a tapped video plays in the app's player, whose list of the feed's few other videos fetches the feed no more; a YouTube video goes to the YouTube app, or to the web without it. */
    @Test
    fun videoPlaysInPlayerAndYouTubeGoesOut() {
        val feed = Group3.openSection("flipboard/topic%2Fvideo")
        val items = feed.getSection().items
        val player = start(Group3.tapItem(feed, "video-1")!!) as TvVideoActivity
        val view = player.findViewById<PlayerView>(flipboard.core.R.id.tv_video_playerView)
        Group3.waitFor("the player") { view.player?.playWhenReady == true }
        assertEquals("https://video.example.invalid/media/1.mp4", view.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        Group3.waitFor("the feed at rest") { !feed.getSection().isLoading }
        assertTrue("the feed was fetched anew", items === feed.getSection().items)

        Group3.installViewer("com.example.browser", "https")
        val web = Group3.tapItem(feed, "video-3")!!
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.youtube.com/watch?v=oldtown42", web.dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = YouTubeAppInfo.PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = YouTubeAppInfo.PACKAGE_NAME; enabled = true }
        })
        Group3.installViewer(YouTubeAppInfo.PACKAGE_NAME, "vnd.youtube")
        assertEquals("vnd.youtube://oldtown42", Group3.tapItem(feed, "video-3")!!.dataString)
    }

    /** Job 15: the TV link opens the video hub, with the followed video section's videos loaded from the server. */
    @Test
    fun tvHubOpensWithFollowedVideoSection() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val video = manager.currentUser.getSectionByRemoteId("flipboard/topic%2Fvideo")
        manager.currentUser.followSection(video, false, true, "test", null, null, null, null)
        val hub = AppDriver.follow(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showFlipboardTvHome")))
        assertTrue(hub is FlipboardTvActivity)
        Group3.waitFor("the followed video section's videos") { video.items.any { it.title == "A day at the harbour in ninety seconds" } }
    }

    /** Job 16: local TV opens on the nearest station and loads its feed; picking another station reopens on that one's feed. */
    @Test
    fun localTvShowsNearestStationThenChosenOne() {
        val local = start(Intent(app, FlipboardLocalTvActivity::class.java))
        Group3.waitForStationFeed("the nearest station's feed", "flipboard/localtv%2Fharbor-city", "Harbor City: ferry schedule changes")
        Group3.waitFor("the video's byline") {
            Group3.all(local.window.decorView).any { it.id == flipboard.core.R.id.package_item_video_publisher_name && (it as TextView).text.toString() == "localtv.example.invalid" }
        }
        val spinner = local.findViewById<android.widget.Spinner>(flipboard.core.R.id.local_tv_location_spinner)
        assertEquals("Harbor City 7 News", spinner.selectedItem)
        spinner.setSelection(1)
        Group3.waitFor("the station switch") { shadowOf(local).peekNextStartedActivity() != null }
        start(shadowOf(local).nextStartedActivity)
        assertEquals(1, TvLocationStore.findLocalLocationIndex())
        Group3.waitForStationFeed("the chosen station's feed", "flipboard/localtv%2Fvalley", "Valley: orchards expect a record harvest")
    }

    /** Job 17: play on a podcast item of a feed hands it to the app's media session service, which plays it. */
    @Test
    fun audioItemPlaysInMediaSessionService() {
        // the system binds the media controller to the app's running playback service
        val running = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val service = running.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val feed = Group3.openSection("flipboard/topic%2Fpodcasts")
        Group3.waitFor("the audio item's play button") {
            Group3.all(feed.window.decorView).any { it.id == flipboard.core.R.id.item_play_overlay && it.isShown }
        }
        Group3.all(feed.window.decorView).first { it.id == flipboard.core.R.id.item_play_overlay && it.isShown }.performClick()
        Group3.waitFor("playback in the service") { service.sessions.singleOrNull()?.player?.playWhenReady == true }
        val player = service.sessions.single().player
        assertEquals("audio-1", player.currentMediaItem?.mediaId)
        assertEquals("https://audio.example.invalid/media/briefing-1.mp3", player.currentMediaItem?.localConfiguration?.uri.toString())
        running.destroy()
    }
}
