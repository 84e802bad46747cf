package jobs

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.TopicTagView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import jobs.HomeScreens.startAsNewProcess
import jobs.HomeScreens.waitForView
import jobs.HomeScreens.waitUntilEquals
import jobs.HomeScreens.windowRoots
import jobs.HomeScreens.signIn
import jobs.HomeScreens.findIn
import jobs.HomeScreens.clickText
import jobs.HomeScreens.serverGet
import jobs.AppDriver.app
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class SectionJobsTest : JobTest() {
    @Before
    fun newProcess() = startAsNewProcess()

    /** Job 9: a topic opened through SectionLauncher shows that topic's items from the server. */
    @Test
    fun sectionFeedLoadsItemsFromServer() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(NEWS)
        val section = activity.getSection()
        waitUntil(what = "the topic's items") { section.items.size == 5 }
        assertEquals("City council approves new riverside park", section.items.first { it.id == "news-1" }.title)
        waitUntil(what = "an item on screen") { itemBars(activity).isNotEmpty() }
    }

    /** Job 9: pulling a magazine down fetches it again and shows the story flipped into it meanwhile. */
    @Test
    fun pullToRefreshShowsNewItems() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(MORNING_READS)
        val section = activity.getSection()
        waitUntil(what = "the magazine's items") { section.items.isNotEmpty() }
        val before = section.items.size
        // another device of the reader flips a story into the magazine
        serverPost("/v1/social/shareWithComment/1001", "userid=1001&target=${enc(MORNING_READS)}" +
            "&url=${enc("https://news.example.invalid/story/2")}&text=${enc("Worth a read")}")
        pullToRefresh(activity)
        waitUntil(what = "the flipped story") { section.items.size == before + 1 }
    }

    /** Job 27: an item's action bar shows the server's like count; a tap on like likes it on the server, a second tap unlikes it. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun likeFromItemActionBarCountsOnServer() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(NEWS)
        Group3.flipToStories(activity)
        val bar = barOf(activity, "news-1")
        val like = app.getString(R.string.like_button)
        assertEquals(2, likeCount("news-1"))
        Group3.waitFor("the server's like count on the bar") { UserActions.textOf(bar, like) == "2" }
        UserActions.tapText(bar, like)
        waitUntil(what = "the like on the server") { likeCount("news-1") == 3 }
        Group3.waitFor("the bar liked") { bar.item!!.isLiked && UserActions.textOf(bar, like) == "3" }
        UserActions.tapText(bar, like)
        waitUntil(what = "the unlike on the server") { likeCount("news-1") == 2 }
    }

    /** Job 27: sharing a topic's story to a messaging app sends the story's short link and the topic's link. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun shareToMessagesSendsStoryAndTopicLinks() {
        val messages = android.content.ComponentName("com.google.android.apps.messaging", "com.google.android.apps.messaging.Share")
        org.robolectric.Shadows.shadowOf(app.packageManager).run {
            addActivityIfNotPresent(messages)
            addIntentFilterForActivity(messages, android.content.IntentFilter(android.content.Intent.ACTION_SEND).apply { addCategory(android.content.Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        }
        val activity = openSection(NEWS)
        Group3.flipToStories(activity)
        UserActions.tapText(barOf(activity, "news-1"), app.getString(R.string.share_button))
        Group3.waitFor("the share sheet") { findIn(activity.window.decorView) { it is android.widget.GridView && it.isShown } != null }
        val grid = findIn(activity.window.decorView) { it is android.widget.GridView && it.isShown } as android.widget.GridView
        val at = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as com.flipboard.bottomsheet.commons.IntentPickerSheetView.ActivityInfo).componentName == messages }
        grid.performItemClick(null, at, at.toLong())
        var sent: android.content.Intent? = null
        Group3.waitFor("the message to send") { sent = nextStarted(activity); sent != null }
        val text = sent!!.getStringExtra(android.content.Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(AppDriver.server.baseUrl().trimEnd('/') + "/s/") && text.contains("/section/"))
    }

    /** Job 28: "Mute <domain>" in an item's overflow menu mutes the item's source and hides the item. */
    @Test
    fun muteDomainFromOverflowHidesItem() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(NEWS)
        waitUntil(what = "an item on screen") { itemBars(activity).isNotEmpty() }
        val bar = itemBars(activity).first()
        val item: FeedItem = bar.item!!
        bar.findViewById<View>(R.id.item_action_bar_more_button).performClick()
        clickText(app.getString(R.string.less_like_this_mute_domain, item.sourceDomain))
        assertTrue(activity.getSection().isMutedItem(item))
        waitUntil(what = "the item to be hidden") { itemBars(activity).none { it.item?.id == item.id } }
    }

    /** Job 28: "Report" in an item's overflow menu, for a reason and confirmed, files the report on the server. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun reportFromOverflowFlagsItemOnServer() {
        signIn("casey@example.invalid", "casey-pass-3")
        val activity = openSection(SPORTS)
        Group3.flipToStories(activity)
        val feed = "/v1/users/updateFeed/1003?userid=1003&sections=${enc(SPORTS)}"
        assertTrue(UserActions.get(feed).contains("\"id\":\"sports-1\""))
        barOf(activity, "sports-1").findViewById<View>(R.id.item_action_bar_more_button).performClick()
        clickText(app.getString(R.string.flag_inappropriate))
        clickText(app.getString(R.string.report_content_type_intrusive_ads))
        clickText(app.getString(R.string.flag_inappropriate))
        waitUntil(what = "the report on the server") { !UserActions.get(feed).contains("\"id\":\"sports-1\"") }
    }

    /** Job 39: the section menu's density screen sets a density for the section and, apart from it, the user's global one. */
    @Test
    fun densityPerSectionAndGlobal() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(NEWS)
        val section = activity.getSection()
        waitUntil(what = "the section's toolbar") { activity.findToolbarWithMenu(R.id.section_item_prominence_override) != null }
        activity.findToolbarWithMenu(R.id.section_item_prominence_override)!!.menu
            .performIdentifierAction(R.id.section_item_prominence_override, 0)
        val density = start(nextStarted(activity)!!) as SettingsDensityActivity
        clickText(app.getString(R.string.prominence_override_density_section, section.title))
        clickText(app.getString(R.string.prominence_override_high_density))
        assertEquals("highDensity", section.itemProminenceOverride)
        assertNull(manager.currentUser.userState.state.data.prominenceOverrideType)

        clickText(app.getString(R.string.prominence_override_density_global))
        clickText(app.getString(R.string.prominence_override_low_density))
        assertEquals("lowDensity", manager.currentUser.userState.state.data.prominenceOverrideType)
        assertEquals("highDensity", section.itemProminenceOverride)
        density.finish()
    }

    /** Job 10: the personalize button of a board opens its customize sheet with the board's own sources ticked and the topics the server offers around it; unticking one and saving removes it on the server. */
    @Test
    fun personalizeBoardOpensCustomizeSheet() {
        signIn("reader@example.invalid", "reader-pass-1")
        val activity = openSection(BOARD)
        val personalize = app.getString(R.string.toolbar_personalize_button)
        var button: View? = null
        waitUntil(what = "the personalize button") {
            button = windowRoots().firstNotNullOfOrNull { root ->
                findIn(root) { it.isShown && (it.id == R.id.topic_header_personalize_button || it.contentDescription == personalize) }
            }
            button != null
        }
        button!!.performClick()
        // the board's root topic, as the server's customizeBoard answer names it
        waitUntil(what = "the board's root topic in the sheet") {
            windowRoots().any { root ->
                findIn(root) { it is TopicTagView && it.isShown && it.text.toString().contains("science", ignoreCase = true) } != null
            }
        }
        // the board's own sources (Science, Space) show ticked on the Following tab; the user unticks Space and saves
        var space: View? = null
        waitUntil(what = "the board's Space ticked") {
            space = windowRoots().firstNotNullOfOrNull { root ->
                findIn(root) { it is TopicTagView && it.isShown && it.isSelected && it.text.toString().contains("space", ignoreCase = true) }
            }
            space != null
        }
        space!!.performClick()
        waitForView<View>(R.id.board_customize_save) { it.isShown }.performClick()
        waitUntil(what = "Space removed from the board on the server") {
            val board = serverGet("/v1/flipboard/boards?userid=1001&boardIds=3001").toString()
            board.contains(SCIENCE) && !board.contains(SPACE)
        }
        // the feed is rebuilt from the board's new sources
        val section = activity.getSection()
        waitUntil(what = "the board's feed without Space's stories") {
            !section.isUpdatingNow && section.items.isNotEmpty() && section.items.none { it.id.orEmpty().startsWith("space-") }
        }
        activity.finish()
    }

    /** Job 10: a board's source unticked among the customize sheet's search results shows unticked on the Following tab once the search is cleared. */
    @Test
    fun personalizeSearchUntickShowsOnFollowingTab() {
        signIn("reader@example.invalid", "reader-pass-1")
        openSection(BOARD)
        val personalize = app.getString(R.string.toolbar_personalize_button)
        fun find(match: (View) -> Boolean) = windowRoots().firstNotNullOfOrNull { root -> findIn(root) { it.isShown && match(it) } }
        // only the sheet's topics: a story card's topic tag in the feed shows ticked too
        fun space(match: (TopicTagView) -> Boolean) = find { it.id == R.id.board_customize_topic_picker }?.let { sheet ->
            findIn(sheet) { it.isShown && it is TopicTagView && it.text.toString().contains("space", ignoreCase = true) && match(it) }
        }
        waitUntil(what = "the personalize button") { find { it.id == R.id.topic_header_personalize_button || it.contentDescription == personalize } != null }
        find { it.id == R.id.topic_header_personalize_button || it.contentDescription == personalize }!!.performClick()
        waitUntil(what = "the board's Space ticked") { space { it.isSelected } != null }
        val own = space { it.isSelected }!!.tag
        val search = waitForView<android.widget.EditText>(R.id.board_customize_search) { it.isShown }
        search.setText("space")
        waitUntil(what = "Space ticked among the search results") { space { it.isSelected && it.tag !== own } != null }
        space { it.tag !== own }!!.performClick()
        search.setText("")
        waitUntil(what = "the board's Space on the Following tab") { space { it.tag === own } != null }
        assertTrue("Space shows unticked", !space { it.tag === own }!!.isSelected)
    }

    private fun openSection(id: String): SectionActivity =
        start(SectionLauncher.fromSectionId(id).buildIntent(app, "home_carousel")) as SectionActivity

    private fun barOf(activity: Activity, id: String): ItemActionBar {
        Group3.waitFor("the action bar of $id") { itemBars(activity).any { it.item?.id == id } }
        return itemBars(activity).first { it.item?.id == id }
    }

    private fun itemBars(activity: Activity): List<ItemActionBar> {
        val bars = ArrayList<ItemActionBar>()
        findIn(activity.window.decorView) { if (it is ItemActionBar && it.isShown && it.item != null) bars.add(it); false }
        return bars
    }

    private fun Activity.findToolbarWithMenu(itemId: Int): Toolbar? =
        findIn(window.decorView) { it is Toolbar && it.isShown && it.menu.findItem(itemId) != null } as Toolbar?

    /** The user pulls the feed down: the pull-to-refresh layout calls its refresh listener. */
    private fun pullToRefresh(activity: Activity) {
        val layout = findIn(activity.window.decorView) { it is SwipeRefreshLayout && it.isShown } as SwipeRefreshLayout
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(layout) as SwipeRefreshLayout.OnRefreshListener
        layout.isRefreshing = true
        listener.onRefresh()
    }

    private fun likeCount(oid: String): Int =
        serverGet("/v1/social/likes?oid=$oid").getAsJsonArray("items")[0].asJsonObject["likeCount"].asInt

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Posts a form to the stand-in server, as another client of the same account would. */
    private fun serverPost(path: String, form: String) {
        val connection = URL(AppDriver.server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(form.toByteArray()) }
        assertEquals(200, connection.responseCode)
        connection.inputStream.close()
    }

    companion object {
        const val NEWS = "flipboard/topic%2Fnews"
        const val MORNING_READS = "flipboard/magazine%2F2001"
        const val BOARD = "auth/flipboard/board%2F3001"
        const val SCIENCE = "flipboard/topic%2Fscience"
        const val SPACE = "flipboard/topic%2Fspace"
        const val SPORTS = "flipboard/topic%2Fsports"
    }
}
