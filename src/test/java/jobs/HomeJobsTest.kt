package jobs

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SignInManager
import com.google.gson.JsonObject
import com.flipboard.composeBridge.PresenterType
import com.google.gson.JsonParser
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionLauncher
import flipboard.gui.toc.CoverPage
import flipboard.home.TabletTocActivity
import flipboard.io.FavoritesManager
import flipboard.service.UserSession
import jobs.HomeScreens.carouselTitles
import jobs.HomeScreens.carouselTitlesNow
import jobs.HomeScreens.clickOptionsOfSwitcher
import jobs.HomeScreens.clickText
import jobs.HomeScreens.clickView
import jobs.HomeScreens.favouriteIds
import jobs.HomeScreens.findIn
import jobs.HomeScreens.findText
import jobs.HomeScreens.findView
import jobs.HomeScreens.hasText
import jobs.HomeScreens.serverGet
import jobs.HomeScreens.signIn
import jobs.HomeScreens.startAsNewProcess
import jobs.HomeScreens.waitForView
import jobs.HomeScreens.waitUntilEquals
import jobs.HomeScreens.windowRoots
import jobs.AppDriver.app
import jobs.AppDriver.follow
import jobs.AppDriver.launcherIntent
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.server
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reorder.ReorderCallback
import upsell.UpsellActivity
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimerTask

class HomeJobsTest : JobTest() {
    @Before
    fun newProcess() = startAsNewProcess()


    /** Job 4: after sign-in the launcher opens the home carousel: For You, then the favourites, then "create board". */
    @Test
    fun homeCarouselShowsFavouritesAsSectionFeeds() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        assertEquals(listOf("FOR YOU", "NEWS", "MORNING READS"), carouselTitles(home).dropLast(1))
        waitUntil(what = "For You's items from the server") { manager.currentUser.coverStories.items.isNotEmpty() }
    }

    /** Job 5: the edit-home sheet moves a favourite and removes one; the server and the carousel follow. */
    @Test
    fun editHomeSheetReordersAndRemovesFavourites() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        carouselTitles(home)
        home.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val list = waitForView<RecyclerView>(R.id.favorites_reorder_recycler_view) { (it.adapter?.itemCount ?: 0) == 3 }
        // the user drags "News" below "Morning Reads"
        val dragged = list.findViewHolderForAdapterPosition(1)!!
        val target = list.findViewHolderForAdapterPosition(2)!!
        val listener = list.adapter as ReorderCallback.Listener
        assertFalse("the home screen saved its state", home.supportFragmentManager.isStateSaved)
        listener.onItemMove(dragged, target)
        listener.onItemMoved(1, dragged, 2, target)
        waitUntil(what = "the server's new order") { favouriteIds() == listOf(MORNING_READS, NEWS) }
        waitUntilEquals(listOf("FOR YOU", "MORNING READS", "NEWS", CREATE), "the carousel's new order") { carouselTitlesNow(home) }

        // the user removes "News" and confirms
        val newsRow = waitForView<RecyclerView>(R.id.favorites_reorder_recycler_view) { it.childCount == 3 }
            .let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.first { row -> row.hasText("News") } }
        newsRow.findViewById<View>(R.id.favorites_remove_icon).performClick()
        clickText(app.getString(R.string.remove_button))
        waitUntil(what = "the server to drop News") { favouriteIds() == listOf(MORNING_READS) }
        waitUntilEquals(listOf("FOR YOU", "MORNING READS", CREATE), "the carousel to drop News") { carouselTitlesNow(home) }
    }

    /** Job 5: "Add to home" in a topic's section switcher makes the topic a favourite and a carousel page. */
    @Test
    fun addToHomeFromSectionSwitcherAddsCarouselPage() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        carouselTitles(home)
        val topic = start(SectionLauncher.fromSectionId(TECHNOLOGY).buildIntent(app, "home_carousel")) as SectionActivity
        waitForView<View>(R.id.topic_header_overflow_button) { it.isShown }.performClick()
        waitForView<View>(R.id.section_content_guide_header) { true }
        clickOptionsOfSwitcher()
        clickText(app.getString(R.string.action_sheet_add_to_home))
        waitUntil(what = "the server to add Technology") { favouriteIds() == listOf(NEWS, MORNING_READS, TECHNOLOGY) }
        waitUntil(what = "the carousel page") { "TECHNOLOGY" in carouselTitlesNow(home) }
    }

    /** Job 6: a signed-in user picks a topic on the "create board" page: the server makes the board, home shows it. */
    @Test
    fun createBoardPageMakesBoardOfTopic() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        val boards = openCreateBoardPage(home)
        clickBoard(boards, "BUSINESS")
        waitUntil(what = "the board on the server") { boardTitles(1001) == listOf("Science and Space", "Business") }
        waitUntil(what = "the board's carousel page") { "BUSINESS" in carouselTitlesNow(home) }
        assertEquals(3, favouriteIds().size)
    }

    /** Job 6: a query typed on the "create board" page is searched on the server: its topics show, or "No results". */
    @Test
    fun createBoardPageSearchShowsResults() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        val boards = openCreateBoardPage(home)
        val input = home.findViewById<EditText>(R.id.board_creator_input)
        input.setText("SPA")
        waitUntil(what = "the search's topic") { boards.findText("SPACE") != null }
        input.setText("QQZZXX")
        waitUntil(what = "no results") { boards.findText(app.getString(R.string.no_results)) != null }
    }

    /** Job 6: a signed-out user who picks a topic is asked to create an account first; no board is made. */
    @Test
    fun createBoardAsksSignedOutUserToCreateAccount() {
        manager.markFirstLaunchDone()
        val home = follow(launcherIntent()) as HomeCarouselActivity
        val boards = openCreateBoardPage(home)
        clickBoard(boards, "BUSINESS")
        assertNotNull("the create-account prompt", findText(app.getString(R.string.create_account_prompt_title)))
        assertTrue(serverGet("/v1/flipboard/boards").getAsJsonArray("results").isEmpty)
        assertTrue(manager.currentUser.isAnonymous())
    }

    /** Job 6: a custom board (outside the topic locales) shows the upsell first and makes no board. */
    @Test
    @Config(qualifiers = "fr")
    fun customBoardShowsUpsellFirst() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        val boards = openCreateBoardPage(home)
        clickBoard(boards, app.getString(R.string.vertical_create_placeholder_title).uppercase())
        assertEquals(UpsellActivity::class.java.name, nextStarted(home)?.component?.className)
        assertEquals(listOf("Science and Space"), boardTitles(1001))
    }

    /** Job 8: the Following tab lists the followed sections; it filters, sorts, and unfollows after a confirmation. */
    @Test
    fun followingTabFiltersSortsAndUnfollows() {
        signIn("reader@example.invalid", "reader-pass-1")
        val home = follow(launcherIntent()) as HomeCarouselActivity
        carouselTitles(home)
        clickView(findIn(home.window.decorView) { it.isShown && it.contentDescription == app.getString(R.string.following_title) }!!)
        waitUntilEquals(listOf("News", "Technology", "Science", "Tech Notes", "Eddie Editor"), "the followed sections") { tileTitles(home) }

        home.findViewById<View>(R.id.toc_filter_button).performClick()
        clickText(app.getString(R.string.toc_filter_magazines))
        waitUntilEquals(listOf("Tech Notes"), "the magazines only") { tileTitles(home) }
        home.findViewById<View>(R.id.toc_filter_button).performClick()
        clickText(app.getString(R.string.toc_filter_all))
        home.findViewById<View>(R.id.toc_filter_button).performClick()
        clickText(app.getString(R.string.toc_sort_alphabetical))
        waitUntilEquals(listOf("Eddie Editor", "News", "Science", "Tech Notes", "Technology"), "A to Z") { tileTitles(home) }

        val scienceTile = tiles(home).first { it.hasText("Science") }
        scienceTile.findViewById<View>(R.id.toc_tile_menu).performClick()
        clickText(app.getString(R.string.unfollow_button))
        assertNotNull("the confirmation", findText(app.getString(R.string.cancel_button)))
        clickText(app.getString(R.string.unfollow_button))
        waitUntilEquals(listOf("Eddie Editor", "News", "Tech Notes", "Technology"), "Science gone from the list") { tileTitles(home) }
        waitUntil(timeoutMs = 20_000, what = "Science gone from the server's state") {
            val followed = followedOnServer()
            followed.isNotEmpty() && SCIENCE !in followed
        }
    }

    /** Job 7: on a tablet the launcher opens the table of contents, its cover showing a story whose title reads on its band; a tile of its sections page opens that section; its search and account buttons open the search and the profile, whose create-magazine button opens the magazine editor. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun tabletTocOpensFollowedSection() {
        signIn("reader@example.invalid", "reader-pass-1")
        val toc = follow(launcherIntent()) as TabletTocActivity
        val coverTitle = toc.findView<CoverPage>().findViewById<FLStaticTextView>(R.id.title)
        waitUntil(what = "a story's title on the cover") { UserActions.settle(500); coverTitle.isShown && coverTitle.text.isNotBlank() }
        val band = ColorUtils.compositeColors((toc.findViewById<View>(R.id.item_details).background as ColorDrawable).color, Color.BLACK)
        coverTitle.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        assertTrue("the cover's title readable on its band", ColorUtils.calculateContrast(coverTitle.paint.color, band) >= 4.5)
        toc.presenter.showTilesPage()
        waitUntilEquals(listOf("News", "Science", "Technology"), "the section tiles") {
            tileTitles(toc).filter { it in setOf("News", "Technology", "Science") }.sorted().ifEmpty { tileTitles(toc) }
        }
        clickView(tiles(toc).first { it.hasText("News") })
        val next = nextStarted(toc)!!
        assertEquals(SectionActivity::class.java.name, next.component?.className)
        assertEquals(NEWS, next.getStringExtra("extra_section_id"))
        clickView(toc.findViewById(R.id.toc_page_search))
        val field = waitForView<TextView>(R.id.explore_page_search_box) { it.isShown }
        assertTrue("search field ${field.width} px wide", field.width - field.totalPaddingLeft - field.totalPaddingRight >= field.paint.measureText(field.text.toString()))
        clickView(toc.findViewById(R.id.toc_page_account))
        waitForView<TextView>(R.id.profile_header_name) { it.isShown && it.text.toString() == "Riley Reader" }
        waitUntil(what = "the profile's magazine tile") { findText("Morning Reads") != null }
        clickView(waitForView<View>(R.id.magazine_grid_floating_action_button) { it.isShown })
        assertEquals("the magazine editor", PresenterType.MagazineCreateOrEdit.ordinal, nextStarted(toc)?.getIntExtra("extra_presenter_type", -1))
    }

    private fun tiles(activity: Activity): List<View> {
        val list = findIn(activity.window.decorView) { it.id == R.id.toc_sections_list && it.isShown } as RecyclerView? ?: return emptyList()
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun tileTitles(activity: Activity): List<String> =
        tiles(activity).map { it.findViewById<TextView>(R.id.toc_tile_title).text.toString() }

    private fun followedOnServer(): List<String> =
        serverGet("/v1/social/getState/1001?userid=1001").getAsJsonObject("state")?.getAsJsonObject("data")
            ?.getAsJsonArray("tocSections")?.map { it.asJsonObject["remoteid"].asString } ?: emptyList()

    private fun openCreateBoardPage(home: HomeCarouselActivity): BoardsRecyclerView {
        if (!manager.currentUser.isAnonymous()) carouselTitles(home)
        val pager = home.findView<HomeCarouselViewPager>()
        pager.currentItem = pager.adapter!!.count - 1
        return waitForView<BoardsRecyclerView>(R.id.board_creator_boards_list) { it.childCount > 1 }
    }

    private fun clickBoard(boards: BoardsRecyclerView, title: String) {
        waitUntil(what = "the board $title in the list") { boards.findText(title) != null }
        clickView(boards.findText(title)!!)
    }

    private fun boardTitles(uid: Long): List<String> =
        serverGet("/v1/flipboard/boards?userid=$uid").getAsJsonArray("results").map { it.asJsonObject["title"].asString }

    companion object {
        const val NEWS = "flipboard/topic%2Fnews"
        const val TECHNOLOGY = "flipboard/topic%2Ftechnology"
        const val SCIENCE = "flipboard/topic%2Fscience"
        const val MORNING_READS = "flipboard/magazine%2F2001"
        /** The "create board" page's title as the carousel gives it (topic locale, no search-more-topics experiment). */
        val CREATE: String get() = app.getString(R.string.find_your_passion_title)
    }
}

/** Helpers of the home and section job tests: sign-in, the carousel, finding and tapping views in any window. */
object HomeScreens {
    /**
     * Makes this test's app start as a new process would: without the favourites an earlier app of this JVM knew, and
     * without the Firebase sessions service (not in the host; Robolectric would hand its client a null binder).
     */
    fun startAsNewProcess() {
        FavoritesManager.clearFavorites()
        shadowOf(AppDriver.app).declareComponentUnbindable(
            ComponentName(AppDriver.app, "com.google.firebase.sessions.SessionLifecycleService"))
    }

    /** Signs in through the app's own sign-in call (what the login screen calls) and waits until it is done. */
    fun signIn(email: String, password: String) {
        var result: String? = null
        SignInManager.signIn(email, password, null, true, object : SignInManager.SignInResultListener {
            override fun onFailure(errorMessage: String?, credentials: SignInManager.Credentials?) {
                result = "failed: $errorMessage"
            }

            override fun onSuccess(signInMethod: SignInManager.SignInMethod, isLogging: Boolean, credentials: SignInManager.Credentials?) {
                result = "ok"
            }
        })
        waitUntil(what = "sign-in of $email") { result != null }
        assertEquals("ok", result)
        waitUntil(what = "the signed-in user's state") { AppDriver.manager.currentUser.hasUserState() }
    }

    /** Waits until [actual] gives [expected]; on a timeout says what it gave last. */
    fun <T> waitUntilEquals(expected: T, what: String, timeoutMs: Long = 15_000, actual: () -> T) {
        var last: T? = null
        try {
            waitUntil(timeoutMs, what) { last = actual(); last == expected }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}: expected $expected, was $last", e)
        }
    }

    /** The page titles of the home carousel once the favourites are in (more than For You and "create board"). */
    fun carouselTitles(home: Activity): List<String> {
        waitUntil(what = "the favourites as pages") { carouselTitlesNow(home).size > 2 }
        return carouselTitlesNow(home)
    }

    fun carouselTitlesNow(home: Activity): List<String> {
        val adapter = home.findView<HomeCarouselViewPager>().adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getPageTitle(it).toString() }
    }

    /** The signed-in reader's home favourites as the server keeps them. */
    fun favouriteIds(uid: Long = 1001): List<String> =
        serverGet("/v1/userstate/getCarouselFavorites/$uid?userid=$uid").getAsJsonArray("results").map { it.asJsonObject["remoteid"].asString }

    /** The first view of type [T] in the activity's window. */
    inline fun <reified T : View> Activity.findView(): T =
        findIn(window.decorView) { it is T } as T? ?: throw AssertionError("no ${T::class.simpleName} shown")

    fun findIn(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findIn(view.getChildAt(i), match)?.let { return it }
        }
        return null
    }

    /** The root views of every window shown (activities, dialogs, sheets, popups), the newest first. */
    fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        return views.filterIsInstance<View>().reversed()
    }

    /** Waits for a shown view with [id] in any window that satisfies [ready]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> waitForView(id: Int, ready: (T) -> Boolean): T {
        var found: T? = null
        try {
            waitUntil(what = "view ${AppDriver.app.resources.getResourceEntryName(id)}") {
                found = windowRoots().firstNotNullOfOrNull { root -> findIn(root) { it.id == id && ready(it as T) } } as T?
                found != null
            }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; windows: ${windowRoots().map { it.javaClass.simpleName }}", e)
        }
        return found!!
    }

    fun View.hasText(text: String) = findText(text) != null

    fun View.findText(text: String): View? =
        findIn(this) { it is TextView && it.isShown && it.text.toString().equals(text, ignoreCase = true) }

    /** The shown view with [text] in the newest window that has it. */
    fun findText(text: String): View? = windowRoots().firstNotNullOfOrNull { it.findText(text) }

    /** Taps the shown view with [text] (in the newest window that has it), as the user would. */
    fun clickText(text: String) {
        var view: View? = null
        waitUntil(what = "\"$text\" on screen") { view = findText(text); view != null }
        clickView(view!!)
    }

    /** Taps [view]: the item of a list it is in, or the nearest clickable view around it. */
    fun clickView(view: View) {
        var child: View = view
        var parent = view.parent
        while (parent is View) {
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(child)
                parent.performItemClick(child, position, parent.getItemIdAtPosition(position))
                AppDriver.idle()
                return
            }
            child = parent
            parent = parent.parent
        }
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        assertTrue("nothing clickable around ${(view as? TextView)?.text}", target?.performClick() == true)
        AppDriver.idle()
    }

    /** Taps the options button of the section switcher sheet. */
    fun clickOptionsOfSwitcher() {
        val header = waitForView<View>(R.id.section_content_guide_header) { true }
        val options = findIn(header) { it.isClickable && it.isShown && it !== header && it.id != View.NO_ID && it.contentDescription != null }
            ?: findIn(header) { it.isClickable && it.isShown && it !== header }
        clickView(options!!)
    }

    /** Asks the stand-in server [path] (with query) directly, as another client would, and returns its JSON answer. */
    fun serverGet(path: String): JsonObject {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        return connection.inputStream.use { JsonParser.parseReader(it.reader()).asJsonObject }
    }
}
