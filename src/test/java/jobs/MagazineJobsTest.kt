package jobs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.ads2.SignInManager
import app.zenrenor.CreateMagazinePresenter
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.service.FeedUpdater
import com.flipboard.flip.ItemFlipActivity
import flipboard.activities.AccountLoginActivity
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import users.UserManager
import java.time.Duration
import androidx.appcompat.widget.SwitchCompat
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.FollowButton
import org.robolectric.annotation.GraphicsMode
import flipboard.service.SettingsPrefs
import org.robolectric.annotation.Config
import com.google.gson.JsonParser
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.customfeed.CustomFeedViewModel
import app.support.IntentExtras.putSectionExtra

class MagazineJobsTest : JobTest() {
    private val link = "https://news.example.invalid/story/1"

    private fun shareLink(): Intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Look at this $link")
        .setPackage(AppDriver.app.packageName)

    /** Job 18: a link shared into the app by a signed-out user opens the magazine picker, whose "new magazine" asks to sign in. */
    @Test
    fun sharedLinkAsksSignedOutUserToSignInBeforeMakingAMagazine() {
        val flip = start(shareLink())
        assertTrue(flip is ItemFlipActivity)
        UserActions.settle()
        UserActions.tapText(flip, "Start a new magazine")
        UserActions.settle()
        val next = nextStarted(flip)
        assertEquals(AccountLoginActivity::class.java.name, next?.component?.className)
    }

    /** Job 18: with "most recent" as the picker's sort order, the picker's header names that order. */
    @Test
    fun pickerHeaderNamesMostRecentSortOrder() {
        app.di.AppProviders.getStatsHandler().setInt(app.preference.Preference2.create_flip_magazine_sort_type,
            app.compose.singletons.MagazinePickerViewModel.MagazineSortType.MOST_RECENT.ordinal)
        val flip = start(shareLink())
        waitUntil(what = "the picker's header") { UserActions.settle(100); UserActions.hasText(flip, "MY MAGAZINES: ") }
        assertTrue(UserActions.hasText(flip, "MY MAGAZINES: MOST RECENT"))
    }

    /** Job 18: signed in, a shared link gets a caption (its field shows what is typed, the link's card under it reads) and is flipped into the magazine the user picks, and the flip is on the server. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text drawn as on a device
    fun sharedLinkIsFlippedIntoPickedMagazine() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val flip = start(shareLink())
        // The picker shows no preview: a magazine posts at once only when the link's preview is in (else the content step comes first)
        val content = androidx.lifecycle.ViewModelProvider(flip as androidx.activity.ComponentActivity)[app.compose.singletons.CreateFlipViewModel::class.java]
        waitUntil(what = "the link's preview and the user's magazines in the picker") {
            UserActions.settle(100)
            content.status.value is app.compose.singletons.FlipItem.UrlItem && UserActions.hasText(flip, "MORNING READS")
        }
        UserActions.tapText(flip, AppDriver.app.getString(R.string.flip_compose_caption_placeholder_with_image_text))
        val title = "City council approves new riverside park"
        waitUntil(what = "the caption step alone, with the link's card") {
            UserActions.settle(100)
            UserActions.hasText(flip, title) && UserActions.nodes(flip).count { it.config.getOrNull(SemanticsActions.SetText) != null } == 1
        }
        UserActions.typeInto(flip, 0, "Worth a walk")
        UserActions.settle()
        val field = UserActions.nodes(flip).single { it.config.getOrNull(SemanticsActions.SetText) != null }
        assertTrue("the caption field (${field.size}) shows the caption", field.size.height > 0 && UserActions.hasText(flip, "Worth a walk"))
        waitUntil(what = "the link's title to read on its card") { UserActions.settle(100); drawnContrast(title) >= 4.5 }
        UserActions.tapTopRightButton(flip)
        waitUntil(what = "the picker again") { UserActions.settle(100); UserActions.hasText(flip, "MORNING READS") }
        UserActions.tapText(flip, "MORNING READS")
        waitUntil(what = "the flip to finish") { UserActions.settle(100); flip.isFinishing }
        val feed = UserActions.get("/v1/users/updateFeed/1001?sections=flipboard%2Fmagazine%252F2001&userid=1001")
        assertTrue("the magazine's feed holds the flipped link with its caption: $feed", feed.contains(link) && feed.contains("Worth a walk"))
    }

    /** Job 19: a signed-in user names a new magazine and saves it; it is created on the server and added to the user. */
    @Test
    fun newMagazineIsCreatedOnServer() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val editor = start(CreateMagazinePresenter.createMagazineIntent(AppDriver.app, false, "profile", null))
        UserActions.settle()
        UserActions.typeInto(editor, 0, "Weekend Projects")
        UserActions.settle()
        UserActions.tapTopRightButton(editor)
        waitUntil(what = "the magazine to be saved") { UserActions.settle(100); editor.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertNotNull(manager.currentUser.magazines.firstOrNull { it.title == "Weekend Projects" })
        val mine = UserActions.get("/v1/curator/magazines?userid=1001")
        assertTrue(mine, mine.contains("Weekend Projects"))
    }

    /** Job 19: a board named but left without sources is not made: its sources page's "done" does nothing. */
    @Test
    fun boardWithoutSourcesIsNotCreated() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val create = start(Intent(AppDriver.app, flipboard.createMagazine.CreateCustomMagazineActivity::class.java))
        create.findViewById<android.widget.EditText>(R.id.create_magazine_title).setText("Empty Board")
        create.findViewById<View>(R.id.create_magazine_button).performClick()
        UserActions.settle()
        val done = create.findViewById<View>(R.id.create_magazine_button)
        done.performClick()
        // making a board shows the button's progress at once, and the button takes no taps meanwhile
        assertTrue("a board is being made without sources", done.isClickable && !create.isFinishing)
    }

    /** Job 20: the owner removes a contributor from the magazine's people screen; the server drops the contributor. */
    @Test
    fun ownerRemovesContributor() {
        UserActions.signIn("editor@example.invalid", "editor-pass-2")
        val magazine = manager.currentUser.getOrCreateSection("flipboard/magazine%2F2002", "magazine", null, null, null, false)
        FeedUpdater.refreshSection(magazine, false, false)
        magazine.loadContributors()
        waitUntil(what = "the magazine and its people") { magazine.meta.magazineTarget != null && !magazine.getContributors().isNullOrEmpty() }
        // what the magazine's settings menu opens (IntentLauncher.openSection)
        val people = start(GenericFragmentActivity.createIntent(AppDriver.app, null, 16, "magazine_settings").putExtra("extra_section_id", magazine.remoteId))
        UserActions.settle()
        val row = Views.withText(people, "Riley Reader").singleOrNull() ?: throw AssertionError("no row: " +
            Views.all(people).map { "${it.javaClass.simpleName}:${(it as? android.widget.TextView)?.text}:${it.isShown}:${it.width}x${it.height}" } +
            " contributors=${magazine.getContributors()?.map { it.authorDisplayName }}")
        var v: View? = row
        while (v != null && !v.isLongClickable) v = v.parent as? View
        assertTrue(v!!.performLongClick())
        val remove = AppDriver.app.getString(R.string.remove_button)
        // the offer is a snackbar, shown once laid out and animated in
        waitUntil(what = "the offer to remove") { UserActions.settle(100); Views.withText(people, remove).isNotEmpty() }
        Views.tap(Views.withText(people, remove).single())
        // leaving the screen (pause) sends the removal still waiting for undo
        people.finish()
        AppDriver.closeAll()
        waitUntil(what = "the contributor removed on the server") {
            !UserActions.get("/v1/curator/magazineContributors?sectionid=flipboard%2Fmagazine%252F2002&userid=1002").contains("Riley Reader")
        }
    }

    /** Job 20: the owner renames the magazine from the cover's overflow (Edit, Edit magazine), the name reading in its field; the server, the open cover and page take the new title. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text drawn as on a device
    fun ownerRenamesMagazine() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val flipView = UserActions.openMagazine("flipboard/magazine%2F2001")
        Views.tap(flipView.currentView!!.findViewById(R.id.section_cover_overflow))
        HomeScreens.clickText(AppDriver.app.getString(R.string.action_sheet_edit_section_format, "Morning Reads"))
        HomeScreens.clickText(AppDriver.app.getString(R.string.edit_magazine_title))
        val editor = start(nextStarted(flipView.context as Activity)!!)
        UserActions.settle()
        UserActions.typeInto(editor, 0, "Evening Reads")
        assertTrue("the name reads in its field", drawnContrast("Evening Reads") >= 4.5)
        UserActions.tapTopRightButton(editor)
        waitUntil(what = "the new title on the server") { UserActions.get("/v1/curator/magazines?userid=1001").contains("Evening Reads") }
        waitUntil(what = "the editor closed") { UserActions.settle(100); editor.isFinishing }
        waitUntil(what = "the new title on the cover") { flipView.currentView!!.findViewById<android.widget.TextView>(R.id.section_cover_title).text.toString() == "Evening Reads" }
        flipView.flipNext()
        waitUntil(what = "the new title on the page") { Views.allIn(flipView.currentView!!).any { it.id == R.id.header_title && (it as android.widget.TextView).text == "Evening Reads" } }
    }

    /** Job 20: on a tablet a single-author magazine, flipped to its end, gives every item it loaded a page. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun singleAuthorMagazineShowsAllLoadedItems() {
        UserActions.signIn("casey@example.invalid", "casey-pass-3")
        val created = UserActions.post("/v1/curator/createMagazine/1003?userid=1003", "title" to "Long Weekend")
        val id = JsonParser.parseString(created).asJsonObject["magazine"].asJsonObject["remoteid"].asString
        repeat(30) { UserActions.post("/v1/social/shareWithComment/1003?userid=1003", "target" to id, "url" to "https://news.example.invalid/long/$it", "text" to "Note $it") }
        val flipView = UserActions.openMagazine(id)
        val section = (flipView.context as flipboard.activities.SectionActivity).getSection()
        val shown = mutableSetOf<String>()
        do {
            val index = flipView.currentPageIndex
            Views.allIn(flipView.currentView!!).forEach { view -> (view as? FeedItemView)?.item?.id?.let { shown.add(it) } }
            flipView.flipNext()
            UserActions.settle(300)
        } while (flipView.currentPageIndex != index)
        val loaded = section.items.filter { !it.isSelreDex }.map { it.id!! }
        assertTrue("a single author's ${loaded.size} flips", section.isSingleAuthor && loaded.size > 10)
        assertEquals("flipped to the end, the loaded items with no page", emptyList<String>(), loaded - shown)
    }

    /** Job 20: on a phone the owner's magazine opens on its cover with its picture and the server's like and flip counts, a like on the cover counts (a long press lists the likers), its flips follow, and the cover's overflow makes it private on the server. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun magazineCoverShowsItemsAndOwnerMakesItPrivate() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        UserActions.get("/v1/social/like/1003?oid=cover-2001&userid=1003")
        UserActions.get("/v1/social/share/1002?oid=cover-2001&service=flipboard&userid=1002")
        val flipView = UserActions.openMagazine("flipboard/magazine%2F2001")
        val picture = flipView.currentView!!.findViewById<FLMediaView>(R.id.section_cover_background_image)
        waitUntil(what = "the cover's picture") { picture.getDrawable() != null }
        val cover = flipView.currentView!!.findViewById<View>(R.id.section_cover_core_actions)
        val like = AppDriver.app.getString(R.string.like_button)
        val flips = AppDriver.app.getString(R.string.action_sheet_flip_item_into_magazine)
        waitUntil(what = "the server's counts on the cover") { UserActions.textOf(cover, like) == "1" && UserActions.textOf(cover, flips) == "1" }
        UserActions.tapText(cover, like)
        val coverItem = (Views.allIn(flipView.currentView!!).first { it is FeedItemView } as FeedItemView).item!!
        waitUntil(what = "the like on the cover") { coverItem.isLiked && UserActions.textOf(cover, like) == "2" }
        UserActions.longPressText(cover, like)
        val likers = start(shadowOf(AppDriver.app).nextStartedActivity)
        waitUntil(what = "the people who liked it") { UserActions.hasText(likers, "Casey Curator") && UserActions.hasText(likers, "Riley Reader") }
        likers.finish()
        flipView.flipNext()
        waitUntil(what = "the flips after the cover") { Views.allIn(flipView.currentView!!).any { it is ItemActionBar && it.item?.id == "flip-3" } }
        flipView.flipPrevious()
        waitUntil(what = "the cover again") { flipView.currentView?.findViewById<View>(R.id.section_cover_overflow) != null }
        assertTrue("the owner's invite button", flipView.currentView!!.findViewById<View>(R.id.section_cover_invite_contributors).isShown)
        Views.tap(flipView.currentView!!.findViewById(R.id.section_cover_overflow))
        HomeScreens.clickText(AppDriver.app.getString(R.string.action_sheet_edit_section_format, "Morning Reads"))
        for (option in listOf(R.string.magazine_menu_edit_contributors, R.string.action_sheet_delete_section)) {
            assertNotNull(HomeScreens.findText(AppDriver.app.getString(option)))
        }
        HomeScreens.clickText(AppDriver.app.getString(R.string.magazine_menu_privacy))
        HomeScreens.waitForView<SwitchCompat>(R.id.magazine_action_privacy_toggle) { true }.performClick()
        waitUntil(what = "the magazine private on the server") {
            UserActions.get("/v1/curator/magazines?userid=1001").contains("\"magazineVisibility\":\"private\"")
        }
    }

    /** Job 22: with the Labs flag on, the bell on another curator's magazine cover subscribes to it on the server and confirms; the flips after the cover show their story under the caption. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
    fun magazineCoverBellSubscribes() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        SettingsPrefs.getSettingsPrefs().edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        val flipView = UserActions.openMagazine("flipboard/magazine%2F2002")
        val bell = flipView.currentView!!.findViewById<View>(R.id.section_cover_action_subscribe)
        assertTrue(bell.isShown)
        Views.tap(bell)
        waitUntil(what = "the bell on the server") { UserActions.get("/v1/bellnotifications/subscriptions/1001?userid=1001").contains("Tech Notes") }
        HomeScreens.clickText(AppDriver.app.getString(R.string.ok_button))
        flipView.flipNext()
        Group3.waitFor("the flips after the cover") { Views.allIn(flipView.currentView!!).any { it is ItemActionBar && it.isShown && it.item != null } }
        val follow = Views.allIn(flipView.currentView!!).first { it is FollowButton && it.isShown }
        val laidOut = follow.width
        follow.measure(0, 0)
        assertTrue("the header's Follow button is as wide as it asks", follow.measuredWidth <= laidOut)
        val captioned = Views.allIn(flipView.currentView!!).filter { it.id == R.id.item_action_bar_caption && it.isShown }
        assertTrue("a captioned flip on the page", captioned.isNotEmpty())
        for (caption in captioned) {
            val card = generateSequence(caption) { it.parent as? View }.first { it.findViewById<View>(R.id.item_post_title) != null }
            assertTrue("the captioned flip's story title is laid out", card.findViewById<View>(R.id.item_post_title).height > 0)
        }
    }

    /** Job 24: a custom feed is named, given a source and a filter by taps, and saved as a board with them on the server. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun customFeedIsSavedAsBoard() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        // what the new-feed choice of the create menu opens (CustomFeedPresenter.start)
        val wizard = start(ComposeBridgeActivity.createIntent(AppDriver.app, PresenterType.CustomFeeds))
        UserActions.settle()
        UserActions.typeInto(wizard, 0, "Morning Science")
        UserActions.settle()
        UserActions.tapText(wizard, "SET")
        UserActions.settle()
        assertTrue("the name in its field", UserActions.hasText(wizard, "Morning Science"))
        // sources: search a topic and pick it
        UserActions.tapText(wizard, "SELECT")
        pickFromSearch(wizard, "space", "#Space")
        UserActions.tapText(wizard, "Done")
        UserActions.settle()
        // filters: only content with a topic
        UserActions.tapText(wizard, "ADD")
        UserActions.settle()
        UserActions.tapText(wizard, "ADD")
        pickFromSearch(wizard, "tech", "#Technology")
        UserActions.tapText(wizard, "Done")
        UserActions.settle()
        UserActions.tapText(wizard, "Save")
        UserActions.settle()
        assertTrue("the typed name kept", UserActions.hasText(wizard, "Morning Science"))
        // while saving, the screen shows an endless progress animation: run the looper task by task
        tapOnly(wizard, "Finish")
        pump("the feed to be saved") { wizard.isFinishing }
        val board = JsonParser.parseString(UserActions.get("/v1/flipboard/boards?userid=1001")).asJsonObject
            .getAsJsonArray("results").map { it.asJsonObject }.single { it["title"].asString != "Science and Space" }
        assertEquals("Morning Science", board["title"].asString)
        assertTrue("$board", board.toString().contains("flipboard/topic%2Fspace") && board.toString().contains("technology"))
    }

    /** Job 24: a custom feed whose board was deleted on another device, opened for editing and saved, makes no new board. */
    @Test
    fun customFeedWhoseBoardDidNotLoadIsNotSavedAsNewBoard() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val board = manager.currentUser.getSectionById("auth/flipboard/board%2F3001", "board", "Science and Space", "flipboard", null, false)
        UserActions.post("/v1/flipboard/deleteBoards", "userid" to "1001", "boardId" to "3001")
        // what the details choice of a custom feed's tile opens (CustomFeedPresenter.launch)
        val editor = start(ComposeBridgeActivity.createIntent(AppDriver.app, PresenterType.CustomFeeds).apply { putSectionExtra(board) })
        UserActions.settle()
        tapOnly(editor, "Finish")
        val model = ViewModelProvider(editor as ComponentActivity)[CustomFeedViewModel::class.java]
        pump("the save to end") { editor.isFinishing || !model.uiStateFlow.value.isSaving }
        assertEquals("[]", JsonParser.parseString(UserActions.get("/v1/flipboard/boards?userid=1001")).asJsonObject["results"].toString())
    }

    /** Job 24: a custom feed whose board is deleted on another device while it is being edited is not shown as saved. */
    @Test
    fun customFeedWhoseUpdateFailsStaysOpen() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        val board = manager.currentUser.getSectionById("auth/flipboard/board%2F3001", "board", "Science and Space", "flipboard", null, false)
        val editor = start(ComposeBridgeActivity.createIntent(AppDriver.app, PresenterType.CustomFeeds).apply { putSectionExtra(board) })
        UserActions.settle()
        UserActions.post("/v1/flipboard/deleteBoards", "userid" to "1001", "boardId" to "3001")
        tapOnly(editor, "Finish")
        val model = ViewModelProvider(editor as ComponentActivity)[CustomFeedViewModel::class.java]
        pump("the save to end") { editor.isFinishing || !model.uiStateFlow.value.isSaving }
        assertFalse("shown as saved", editor.isFinishing)
    }

    /** Types [query] into the search field of the screen and taps the result [result] once it shows. */
    private fun pickFromSearch(activity: Activity, query: String, result: String) {
        UserActions.settle()
        UserActions.typeInto(activity, 0, query)
        waitUntil(what = "\"$result\" found") { UserActions.settle(100); UserActions.hasText(activity, result) }
        UserActions.tapText(activity, result)
        UserActions.settle()
    }

    /** Taps the Compose element holding [text] (or its nearest tappable parent) without running the looper. */
    private fun tapOnly(activity: Activity, text: String) {
        val holding = UserActions.nodes(activity).filter { n ->
            (n.config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()).any { it.contains(text) }
        }
        var n: SemanticsNode? = holding.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: holding.firstOrNull()
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n?.config?.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: throw AssertionError("nothing to tap holds \"$text\"")
    }

    /** Runs the main looper one task at a time (an endless animation never lets it go idle) until [condition] holds. */
    private fun pump(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            repeat(20) { looper.runOneTask() }
            Thread.sleep(10)
        }
    }
}
