/*
 * End-to-end Robolectric tests of the app's social features: comment threads, profiles and their
 * editing, following, blocking, likes and flips lists, community groups, the magazine info sheet
 * and connected accounts. Each test signs in through Group3 or UserActions, then drives screens
 * the way a user would. When a tap only queues an intent, shadowOf(...).nextStartedActivity picks
 * it up and AppDriver.start launches it. Because loading and syncing are asynchronous, every check
 * polls with Group3.waitFor or HomeScreens.waitForView until the UI or the server's answer
 * matches, and server state is read back with Group3.ask or UserActions.get. The private helpers
 * share view-walking and tapping code, and the top-level drawnContrast renders a window to measure
 * how readable a piece of text is.
 */
package jobs

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import androidx.core.graphics.ColorUtils
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.annotation.GraphicsMode
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ads2.IntentLauncher
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import commentary.CommentaryViewModel
import flipboard.activities.DetailActivity
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.ProfileActivity
import flipboard.activities.ServiceListActivity
import flipboard.model.ConfigService
import flipboard.core.R
import flipboard.gui.section.ActionType
import flipboard.gui.section.CoreActionsBar
import android.net.Uri
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsActions
import org.robolectric.annotation.Config
import jobs.AppDriver.app
import jobs.AppDriver.manager
import jobs.AppDriver.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import app.settings.FeatureSettingsFragment
import flipboard.gui.MagazineInfoDialog
import flipboard.service.SettingsPrefs
import flipboard.activities.SectionActivity
import app.ngl.FeatureSwitches
import flipboard.gui.section.ItemActionBar
import flipboard.gui.MetricBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.gui.section.item.TabletPostItemView

class SocialJobsTest : JobTest() {
    /**
     * JUnit runs this before each test method, so every test begins from what
     * Group3.startAsNewProcess sets up rather than from what an earlier test left behind.
     */
    @Before
    fun newProcess() = Group3.startAsNewProcess()

    /**
     * Collects the text of each TextView that Group3.all yields under root, in that order; any
     * other view is skipped, so an empty list means there is no text view, not no views.
     */
    private fun texts(root: View): List<String> =
        Group3.all(root).filterIsInstance<TextView>().map { it.text.toString() }

    /** Job 25: from an item's detail screen the user reads its comments (an item without any asks for the first), writes one by tapping (stored, count updates) and deletes it. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text drawn as on a device
    fun commentIsReadWrittenAndDeleted() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val section = Group3.loadSection("flipboard/topic%2Fnews")
        // Opens news-2 first, an item whose thread is expected to be empty, so that the sheet
        // shows the first-reply prompt rather than comments.
        val quiet = start(IntentLauncher.getDetailIntent(app, "news-2", section.remoteId, "section")) as DetailActivity
        // Tapping the caption placeholder only queues the comments screen's intent; the next line
        // takes that intent and starts it.
        UserActions.tapText(quiet, app.getString(R.string.write_a_caption_placeholder))
        val empty = start(shadowOf(quiet).nextStartedActivity)
        val prompt = app.getString(R.string.type_your_reply_initial)
        Group3.waitFor("the empty thread's prompt") { UserActions.hasText(empty, prompt) }
        // drawnContrast needs the native graphics mode set on this test to get real pixels; 4.5 is
        // the WCAG minimum contrast ratio for normal-size text.
        assertTrue("the prompt reads on the sheet", drawnContrast(prompt) >= 4.5)
        // The empty thread is left before the second item opens, so later lookups on the sheet
        // cannot match this screen.
        Group3.leave(empty)

        val detail = start(IntentLauncher.getDetailIntent(app, "news-1", section.remoteId, "section")) as DetailActivity
        UserActions.tapText(detail, app.getString(R.string.write_a_caption_placeholder))
        val sheet = start(shadowOf(detail).nextStartedActivity) as ComposeBridgeActivity
        // Waiting for an existing comment proves the thread has loaded before the add button is
        // tapped.
        Group3.waitFor("the comments of news-1 on the sheet") { UserActions.hasText(sheet, "Can't wait to walk there.") }

        // The bottom-right button opens the field for a new comment; the next wait looks for a
        // semantics node that accepts SetText, because only then can typing reach it.
        UserActions.tapBottomRightButton(sheet)
        Group3.waitFor("the new comment's field") { UserActions.nodes(sheet).any { it.config.contains(SemanticsActions.SetText) } }
        // Index 0 is the first editable node on the sheet, which is the new comment's field.
        UserActions.typeInto(sheet, 0, "A park by the water, at last.")
        UserActions.tapText(sheet, app.getString(R.string.post_button))
        // The server check comes before the count check, so a count that changes only locally
        // cannot pass the test on its own.
        Group3.waitFor("comment stored") { Group3.ask("v1/social/comments/1001?oid=news-1", 1001).contains("at last.") }
        val comments = ViewModelProvider(sheet)[CommentaryViewModel::class.java]
        // 3 is the thread's two existing comments plus the new one; the later wait for 2 checks
        // the deletion against the same base.
        Group3.waitFor("count updated") { comments.commentCountState.value == 3 }

        // The new comment is found in the view model's thread by its exact text; first throws if
        // the thread does not yet hold it.
        val mine = comments.getCommentsStateFrom().value.thread.first { it.text == "A park by the water, at last." }
        assertTrue(comments.isCurrentUserComment(mine))
        // deleteSelectedComment takes no comment, so it must follow requestDeleteComment, which is
        // given the one to remove.
        comments.requestDeleteComment(mine)
        comments.deleteSelectedComment()
        Group3.waitFor("comment removed") { !Group3.ask("v1/social/comments/1001?oid=news-1", 1001).contains("at last.") }
        Group3.waitFor("count back") { comments.commentCountState.value == 2 }
    }

    /** Job 25, legacy comments screen: a signed-in reader can vote on a comment, and a newer comment that the item's activity brings shows on the open screen. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun legacyCommentsOfferVotingWhenSignedIn() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // The flag is written after sign-in and before the detail screen opens, so the caption tap
        // below opens the legacy view-based comments screen.
        SettingsPrefs.getSettingsPrefs().edit().putBoolean("pref_key_use_legacy_comments_sheet", true).apply()
        val section = Group3.loadSection("flipboard/topic%2Fnews")
        val detail = start(IntentLauncher.getDetailIntent(app, "news-1", section.remoteId, "section")) as DetailActivity
        UserActions.tapText(detail, app.getString(R.string.write_a_caption_placeholder))
        val comments = start(shadowOf(detail).nextStartedActivity)
        // The legacy screen is built from views, so its text is read from the decor view's
        // TextViews and not from Compose semantics nodes.
        Group3.waitFor("the comments of news-1") { texts(comments.window.decorView).any { it.contains("Can't wait to walk there.") } }
        // isShown holds only when the view and all its ancestors are visible, so a hidden parent
        // would fail this as well.
        assertTrue("upvote shown", comments.findViewById<View>(R.id.comment_upvote).isShown)

        // The reply is posted straight to the server as user 1003, bypassing the open screen, so
        // the screen can only learn of it by fetching.
        UserActions.post("/v1/social/reply?userid=1003", "oid" to "news-1", "text" to "Saw it from the ferry.")
        val item = Group3.item(section, "news-1")
        // The fetch is keyed by the item's socialActivityId; the open screen must update from this
        // fetch's result, since nothing reopens it. The !! fails if the item has no activity id.
        flipboard.service.FlipboardManager.instance.commentaryFetcher.fetchForItems(mapOf(item.socialActivityId!! to item))
        Group3.waitFor("the newer comment on the open screen") { texts(comments.window.decorView).any { it.contains("Saw it from the ferry.") } }
    }

    /** Job 31: the profile screen shows the signed-in user's name and magazines and opens find-friends. */
    @Test
    fun profileShowsUserAndMagazines() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // Started without extras, the profile screen shows the signed-in user.
        val profile = start(Intent(app, ProfileActivity::class.java))
        assertEquals("Riley Reader", profile.findViewById<TextView>(R.id.profile_header_name).text.toString())
        // The first RecyclerView that Group3.all finds under the content container is taken as the
        // magazine grid.
        val grid = Group3.all(profile.findViewById(R.id.profile_page_content_container)).filterIsInstance<RecyclerView>().first()
        // The adapter can count magazines before their tiles are bound and laid out, so the wait
        // for the tile's text follows as a separate step.
        Group3.waitFor("magazines on the profile") { (grid.adapter?.itemCount ?: 0) > 0 }
        // On a timeout, the error is rethrown with the grid's size, child count, item count,
        // visibility and every text on screen, which tells an empty grid apart from one that was
        // never laid out; the original error is kept as the cause.
        try {
            Group3.waitFor("magazine tile") { texts(profile.window.decorView).contains("Morning Reads") }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}: grid ${grid.width}x${grid.height} children=${grid.childCount} items=${grid.adapter?.itemCount} shown=${grid.isShown} texts=${texts(profile.window.decorView)}", e)
        }
        assertTrue(texts(profile.window.decorView).toString(), texts(profile.window.decorView).contains("Magazines"))
        // The find-friends button queues a GenericFragmentActivity whose fragment type extra must
        // read 5; the default of 0 makes a missing extra fail the check.
        profile.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(GenericFragmentActivity::class.java.name, next.component?.className)
        assertEquals(5, next.getIntExtra(GenericFragmentActivity.EXTRA_GENERIC_FRAGMENT_TYPE, 0))
    }

    /** Job 31: on the profile the owner moves magazines to the top from their options; a tile moved down by the first move still offers it, and the server takes each order. */
    @Test
    fun profileMovesTappedMagazineToTop() {
        // This account owns both magazines, so each tile offers its options sheet.
        Group3.signIn("editor@example.invalid", "editor-pass-2")
        val profile = start(Intent(app, ProfileActivity::class.java))
        val grid = Group3.all(profile.findViewById(R.id.profile_page_content_container)).filterIsInstance<RecyclerView>().first()
        // Reading the grid's texts before moving anything guarantees both tiles exist as laid-out
        // children.
        Group3.waitFor("both magazines on the profile") { texts(grid).containsAll(listOf("Tech Notes", "Drafts")) }
        // Returns the two titles in the order they appear in the server's magazine list, ignoring
        // any others; a response listing Drafts before Tech Notes gives [Drafts, Tech Notes].
        fun order() = Regex("\"title\":\"(Tech Notes|Drafts)\"").findAll(Group3.ask("v1/curator/magazines/1002", 1002)).map { it.groupValues[1] }.toList()
        fun moveToTop(title: String) {
            // Only laid-out children are searched, and first throws if no tile shows the title;
            // after the first move the other tile sits lower down, and this lookup follows it
            // there.
            val tile = (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains(title) }
            tile.findViewById<View>(R.id.magazine_tile_options).performClick()
            HomeScreens.clickText(app.getString(R.string.action_sheet_move_to_top))
        }
        // The second move reverses the first, and each is confirmed on the server before the next
        // tap, so both orders must be sent.
        moveToTop("Drafts")
        Group3.waitFor("Drafts first on the server") { order() == listOf("Drafts", "Tech Notes") }
        moveToTop("Tech Notes")
        Group3.waitFor("Tech Notes first again on the server") { order() == listOf("Tech Notes", "Drafts") }
    }

    /** Job 31: on a phone the profile (showprofile link) shows the editor's follower count, which opens the followers sheet with its counts. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun profileFollowerCountOpensFollowersSheet() {
        Group3.signIn("editor@example.invalid", "editor-pass-2")
        // The showprofile link is resolved inside the app's own package, the way an external link
        // would reach it.
        AppDriver.follow(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showprofile")).setPackage(app.packageName))
        val count = HomeScreens.waitForView<TextView>(R.id.profile_header_followers_count) { it.isShown && it.text == "2 followers" }
        // the user reads the count before tapping it (the app asks for the same counts again only a second after)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Views.tap(count)
        // The followers sheet shows its own count line, which is checked before its list of
        // people.
        HomeScreens.waitForView<TextView>(R.id.followers_list_count_flipboard_magazines) { it.isShown && it.text == "1 follower" }
        Group3.waitFor("the followers") { HomeScreens.findText("Casey Curator") != null }
    }

    /** Job 31: on a phone another user's profile opens on its header (username and followers), whose magazines metric opens the grid of the user's magazines. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun profileMagazineGridListsMagazines() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // Another user's section is opened through Group3.openSection; the header must show that
        // user's username before the metrics bar is used.
        val profile = Group3.openSection("flipboard/user%2F1002")
        HomeScreens.waitForView<TextView>(R.id.profile_header_username) { it.isShown && it.text == "eddie" }
        Views.tap(HomeScreens.waitForView<TextView>(R.id.metric_name) { it.isShown && it.text == "Magazines" })
        // The magazines metric opens the grid in a new activity, queued on the profile screen.
        val grid = start(shadowOf(profile).nextStartedActivity)
        Group3.waitFor("the user's magazine in the grid") { texts(grid.window.decorView).contains("Tech Notes") }
    }

    /** Job 32: edit profile saves the new name and bio on the server. */
    @Test
    fun editProfileSavesOnServer() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val profile = start(Intent(app, ProfileActivity::class.java))
        // Tapping the name on one's own profile opens the edit screen.
        profile.findViewById<View>(R.id.profile_header_name).performClick()
        val edit = start(shadowOf(profile).nextStartedActivity) as EditProfileActivity
        assertEquals("Riley Reader", edit.findViewById<EditText>(R.id.edit_profile_name_edit_text).text.toString())
        edit.findViewById<EditText>(R.id.edit_profile_name_edit_text).setText("Riley R. Reader")
        edit.findViewById<EditText>(R.id.edit_profile_bio_edit_text).setText("Tea now, not coffee.")
        edit.findViewById<View>(R.id.edit_profile_save_button).performClick()
        // isFinishing becomes true once the screen closes after saving, which ties the server
        // check below to the end of the save.
        Group3.waitFor("profile saved") { edit.isFinishing }
        val info = Group3.ask("v1/flipboard/userInfo/1001", 1001)
        assertTrue(info, info.contains("Riley R. Reader") && info.contains("Tea now, not coffee."))
        // The account cached on the current user must also carry the new name, not only the
        // server.
        assertEquals("Riley R. Reader", manager.currentUser.getAccount("flipboard")!!.name)
    }

    /** Job 32: a username someone else has is refused (save disabled) until a free one is typed. */
    @Test
    fun takenUsernameBlocksSave() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val edit = start(Intent(app, EditProfileActivity::class.java))
        val username = edit.findViewById<EditText>(R.id.edit_profile_username_edit_text)
        val save = edit.findViewById<View>(R.id.edit_profile_save_button)
        // This username already belongs to another test account, so the availability check must
        // refuse it.
        username.setText("eddie")
        // Both conditions must hold together: save disabled and the input layout's error text
        // equal to the taken-name reason.
        Group3.waitFor("taken name checked") { !save.isEnabled && edit.getString(R.string.fl_account_reason_taken) == (edit.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.edit_profile_username_text_input).error?.toString()) }
        username.setText("riley_r")
        // Typing a free name must enable save again, which shows that the block follows the
        // check's result.
        Group3.waitFor("free name checked") { save.isEnabled }
    }

    /** Job 32: "done" on the keyboard of the still empty change-password form sends no change. */
    @Test
    fun emptyPasswordFormSendsNothing() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // Type 0 gives the screen holding the change-password fields used below.
        val screen = start(flipboard.activities.GenericActivity.createIntent(app, 0))
        // Clearing earlier toasts means any toast found later came from this action.
        org.robolectric.shadows.ShadowToast.reset()
        screen.findViewById<EditText>(R.id.update_password_existing).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        // After a two-second wait with the form still empty, a null latest toast means nothing was
        // reported back.
        UserActions.settle(2000)
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }

    /** Job 33: find people lists suggested users and following one is stored on the server. */
    @Test
    fun findPeopleFollowsSuggestedUser() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val profile = start(Intent(app, ProfileActivity::class.java))
        profile.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        val host = start(shadowOf(profile).nextStartedActivity)
        Group3.waitFor("suggested users") { texts(host.window.decorView).contains("Casey Curator") }
        val row = Group3.all(host.window.decorView).first { it is TextView && it.text.toString() == "Casey Curator" }
        var rowRoot: View = row
        // Climbs from the name's TextView to the view directly under the RecyclerView, which is
        // the whole row; it throws if it runs out of View parents first.
        while ((rowRoot.parent as? View) !is RecyclerView) rowRoot = rowRoot.parent as View
        rowRoot.findViewById<View>(R.id.follow_button_internal).performClick()
        // The follow is checked on the followed user's follower list on the server, not in the
        // app.
        Group3.waitFor("follow stored") { Group3.ask("v1/social/followers/1003?serviceUserid=1003", 1003).contains("Riley Reader") }
    }

    /** Job 38: a blocked person listed in "blocked people" is unblocked on the server when the user leaves. */
    @Test
    fun blockedPersonIsUnblockedOnLeaving() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // The block is placed directly through the client, and blockingFirst waits for the
        // response so that the screen loads with it.
        manager.accountService.client.blockUsers(listOf("1002"), "flipboard").blockingFirst()
        val screen = start(Intent(app, ManageBlockedUsersActivity::class.java))
        // On a timeout, the error is rethrown with the first 500 characters of the server's block
        // list and the screen's texts.
        try {
            Group3.waitFor("blocked list") { texts(screen.window.decorView).contains("Eddie Editor") }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}: server=${Group3.ask("v1/social/blocks/1001?service=flipboard", 1001).take(500)} " +
                "texts=${texts(screen.window.decorView)}", e)
        }
        // Exactly one row must name the blocked person; a duplicated entry would fail this.
        assertEquals(1, texts(screen.window.decorView).count { it == "Eddie Editor" })
        // The unblock is sent only when the user leaves the screen, so the screen is left before
        // the server is polled.
        Group3.all(screen.window.decorView).first { it is Button && it.id == R.id.mute_list_item_mute }.performClick()
        Group3.leave(screen)
        Group3.waitFor("unblocked on the server") { !Group3.ask("v1/social/blocks/1001?service=flipboard", 1001).contains("Eddie") }
    }

    /** Job 26: long-pressing like and flip on a story's detail screen lists who liked it and the magazines it was flipped into. */
    @Test
    @Config(qualifiers = Group3.PHONE)
    fun likesAndFlipsListsShowPeopleAndMagazines() {
        Group3.signIn("casey@example.invalid", "casey-pass-3")
        val feed = Group3.openSection("flipboard/topic%2Ftechnology")
        // The feed is flipped onto its stories first; tapCard returns the detail intent, and the
        // !! fails if no card was tapped.
        Group3.flipToStories(feed)
        val detail = start(Group3.tapCard(feed, "technology-1")!!)
        val bar = detail.findViewById<View>(R.id.detail_core_actions_bar)
        // Waiting for the server's like count of 1 on the bar ensures the list opened below
        // reflects the server's data.
        Group3.waitFor("the server's like count on the bar") { UserActions.textOf(bar, app.getString(R.string.like_button)) == "1" }
        UserActions.longPressText(bar, app.getString(R.string.like_button))
        val likes = start(shadowOf(detail).nextStartedActivity)
        Group3.waitFor("the people who liked it") { UserActions.hasText(likes, "Riley Reader") }

        // The same bar's flip button, long-pressed, queues the list of magazines the story was
        // flipped into.
        UserActions.longPressText(bar, app.getString(R.string.action_sheet_flip_item_into_magazine))
        val flips = start(shadowOf(detail).nextStartedActivity)
        Group3.waitFor("the magazines it was flipped into") { UserActions.hasText(flips, "Tech Notes") }
    }

    /** Job 23: on a phone, a reader who taps like on a post of a group they have not joined is asked to join; joining from the sheet adds the member on the server, and the header's members count opens the members. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun joinCommunityGroupFromJoinPrompt() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val feed = UserActions.openFromProfile(GARDENERS)
        val section = feed.getSection()
        Group3.waitFor("a post on screen") { postBars(feed).isNotEmpty() }
        // The reader starts as a non-member; otherwise the like below would not bring up the join
        // prompt.
        assertFalse(section.meta.isMember)
        // The bar's action callback is called directly with LIKE, in place of a tap; the !! fails
        // if the bar has no callback set.
        postBars(feed).first().findViewById<CoreActionsBar>(R.id.item_action_bar_core_actions_bar).onCoreActionClick!!(ActionType.LIKE, false)
        AppDriver.idle()
        HomeScreens.clickText(app.getString(R.string.community_group_join_button_text))
        // The prompt's join text leads to the sheet, whose own join button sends the membership.
        HomeScreens.waitForView<View>(R.id.community_group_join_button) { it.isShown }.performClick()
        // The server is checked before the section's metadata, so the local member flag must
        // follow a real join.
        Group3.waitFor("membership on the server") { Group3.ask("v1/community/member/1001", 1001).contains("City Gardeners") }
        Group3.waitFor("the joined state") { section.meta.isMember }
        val members = HomeScreens.waitForView<TextView>(R.id.metric_name) { it.isShown && it.text == "Members" }
        Views.tap(members)
        Group3.waitFor("the group's members") {
            // Every window root is searched, since the members sheet may sit in a window apart
            // from the feed's.
            val names = HomeScreens.windowRoots().flatMap { Group3.all(it) }
                .filter { it.id == R.id.community_group_contributor_item_title && it.isShown }.map { (it as TextView).text.toString() }
            names.containsAll(listOf("Riley Reader", "Casey Curator"))
        }
        // the Experts tab (the sheet's second list) holds only the group's expert
        val experts = HomeScreens.windowRoots().flatMap { Group3.all(it) }.filterIsInstance<ViewPager>().first { it.isShown }.getChildAt(1) as RecyclerView
        Group3.waitFor("the group's experts") { (experts.adapter?.itemCount ?: 0) > 0 }
        // The experts list must hold exactly one row, the group's single expert.
        assertEquals(1, experts.adapter!!.itemCount)
        val name = HomeScreens.windowRoots().flatMap { Group3.all(it) }.first { it.id == R.id.community_group_contributor_item_title && it.isShown } as TextView
        // Walks up from the first shown name to the first fully opaque ColorDrawable background
        // and takes its colour as the sheet's; first throws if no ancestor has one.
        val sheet = generateSequence<View>(name) { it.parent as? View }.mapNotNull { it.background as? ColorDrawable }.first { it.alpha == 255 }
        assertTrue("a member's name reads on the sheet", ColorUtils.calculateContrast(name.currentTextColor, sheet.color) >= 4.5)
    }

    /** Job 23: in the scrolling layout (Settings > Reader mode), a group's header button joins it, the header counts the new member once pulled down, and the button, tapped again, leaves the group on the server. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun communityHeaderButtonJoinsAndLeaves() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        // The switch is set before the group opens, so that the scrolling layout is what gets
        // built.
        FeatureSwitches.isScrollMode = true
        val group = UserActions.openFromProfile(GARDENERS)
        HomeScreens.clickText(app.getString(R.string.community_group_join_button_text))
        HomeScreens.waitForView<View>(R.id.community_group_join_button) { it.isShown }.performClick()
        Group3.waitFor("membership on the server") { Group3.ask("v1/community/member/1001", 1001).contains("City Gardeners") }
        // FeedUpdater skips a pull while the feed still loads
        Group3.waitFor("the feed at rest") { !group.getSection().isLoading }
        // The shown SwipeRefreshLayout is the group feed's pull-to-refresh.
        val pull = HomeScreens.windowRoots().flatMap { Group3.all(it) }.filterIsInstance<SwipeRefreshLayout>().first { it.isShown }
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The header's metric bar must read exactly 2 and Members, with the new member counted.
        HomeScreens.waitForView<MetricBar>(R.id.feed_header_community_metric_bar) { it.isShown && texts(it) == listOf("2", "Members") }
        HomeScreens.clickText(app.getString(R.string.community_group_joined_button_text))
        // Leaving requires the confirmation after the Joined button; the server poll that follows
        // checks that it was sent.
        HomeScreens.clickText(app.getString(R.string.community_group_confirm_leave))
        Group3.waitFor("the group left on the server") { !Group3.ask("v1/community/member/1001", 1001).contains("City Gardeners") }
        Group3.waitFor("the button to read Join") { HomeScreens.findText(app.getString(R.string.community_group_join_button_text)) != null }
    }

    /** Job 23: in the scrolling layout, a signed-out reader taps a group's Join and signs in as a member; the button reads Joined and, tapped, offers to leave. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun memberSigningInFromJoinIsOfferedToLeave() {
        // No sign-in happens here, so Join must route through the login screen.
        FeatureSwitches.isScrollMode = true
        val feed = UserActions.openFromProfile(GARDENERS)
        HomeScreens.clickText(app.getString(R.string.community_group_join_button_text))
        // The login request is kept, so that its result can be handed back to the feed below.
        val request = shadowOf(feed).nextStartedActivity
        val login = start(request)
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("casey@example.invalid")
        // The email step and the password step share the same next button; the wait for the
        // password field separates the two taps.
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        Group3.waitFor("the password step") { login.findViewById<View>(R.id.account_login_password_input_layout).isShown }
        login.findViewById<EditText>(R.id.account_login_password).setText("casey-pass-3")
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        Group3.waitFor("the login screen to finish") { login.isFinishing }
        // Robolectric does not return a started activity's result by itself, so the login screen's
        // result code and intent are passed to the feed by hand.
        shadowOf(feed).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        HomeScreens.clickText(app.getString(R.string.community_group_joined_button_text))
        Group3.waitFor("the offer to leave") { HomeScreens.findText(app.getString(R.string.community_group_confirm_leave)) != null }
    }

    /**
     * Only shown bars that carry an item count, which leaves out bars scrolled off screen or not
     * yet bound.
     */
    private fun postBars(feed: SectionActivity): List<ItemActionBar> =
        Group3.all(feed.window.decorView).filterIsInstance<ItemActionBar>().filter { it.isShown && it.item != null }

    /** Job 21: on a tablet, with the Labs flag on, a magazine page's header opens its info sheet (title, curator, follow), its title readable; a follower's readable UNFOLLOW unfollows on the server and the sheet offers FOLLOW, which is kept and shows UNFOLLOW again; a tap on a card's overflow or flip button opens the card's menu or the composer. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text drawn as on a device
    fun magazineInfoSheetShowsMagazineAndFollows() {
        Group3.signIn("casey@example.invalid", "casey-pass-3")
        // commit writes the flag at once, and the assertion confirms the feature check reads it
        // before the magazine opens.
        SettingsPrefs.getSettingsPrefs().edit().putBoolean("pref_key_enable_venetia_magazine_info_sheet", true).commit()
        assertTrue(FeatureSettingsFragment.useMagazineInfoDialog())
        val flipView = UserActions.openMagazine("flipboard/magazine%2F2001")
        // One flip brings up the page whose header carries the title that opens the sheet.
        flipView.flipNext()
        Group3.waitFor("the page's header") { flipView.currentView?.findViewById<View>(R.id.header_title)?.isShown == true }
        Views.tap(flipView.currentView!!.findViewById(R.id.header_title))
        val magazine = flipView.context as SectionActivity
        // The dialog fragment having a view means the sheet has been created and can hand out its
        // view model.
        Group3.waitFor("the sheet") { magazine.supportFragmentManager.findFragmentByTag("Magazine Info")?.view != null }
        val info = MagazineInfoDialog.getViewModelFrom(magazine.supportFragmentManager.findFragmentByTag("Magazine Info") as MagazineInfoDialog)
        Group3.waitFor("the magazine's details") { info.title.value == "Morning Reads" && info.author.value?.authorDisplayName == "Riley Reader" }
        // The title is drawn in capitals, so the contrast is measured on the uppercase text.
        assertTrue("the title reads on the sheet", drawnContrast("MORNING READS") >= 4.5)
        val unfollow = app.getString(R.string.unfollow_button).uppercase()
        assertTrue("UNFOLLOW reads on the sheet", drawnContrast(unfollow) >= 4.5)
        UserActions.tapText(magazine, unfollow)
        // Follow changes reach the server through the synced user state, which can take longer
        // than the default wait.
        Group3.waitFor("the unfollow in the synced state", 20_000) { !Group3.ask("v1/social/getState/1003", 1003).contains("magazine%2F2001") }
        // Both conditions are required: the UNFOLLOW label gone and FOLLOW shown, so a
        // half-updated sheet does not pass.
        Group3.waitFor("the sheet to offer Follow") {
            !UserActions.hasText(magazine, unfollow) && UserActions.hasText(magazine, app.getString(R.string.social_button_follow).uppercase())
        }
        UserActions.tapText(magazine, app.getString(R.string.social_button_follow).uppercase())
        Group3.waitFor("the follow in the synced state", 20_000) {
            Group3.ask("v1/social/getState/1003", 1003).contains("magazine%2F2001")
        }
        Group3.waitFor("the sheet to read followed") { UserActions.hasText(magazine, unfollow) }
        // 12 sp converted to pixels for this display; at a density of 2 with the default font
        // scale, it gives 24 px.
        val readable = android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 12f, app.resources.displayMetrics)
        val titles = Group3.all(flipView.currentView!!).filterIsInstance<TabletPostItemView>().map { it.findViewById<TextView>(R.id.item_post_tablet_title) }.filter { it.isShown }
        // The list must not be empty, or all would hold trivially; every shown card title must
        // reach the 12 sp size.
        assertTrue("cards' titles at ${titles.map { it.textSize }} px, readable from $readable", titles.isNotEmpty() && titles.all { it.textSize >= readable })
        // The first card whose flip button is shown supplies both buttons tapped below.
        val card = Group3.all(flipView.currentView!!).filterIsInstance<TabletPostItemView>().first { it.findViewById<View>(R.id.item_post_tablet_flip_button).isShown }
        val flip = card.findViewById<View>(R.id.item_post_tablet_flip_button)
        val more = card.findViewById<View>(R.id.item_post_tablet_overflow_button)
        // A zero-sized button has no centre to tap, so each must have a width and height.
        assertTrue("flip ${flip.width}x${flip.height}, overflow ${more.width}x${more.height}", minOf(flip.width, flip.height, more.width, more.height) > 0)
        // tapAt dispatches a real touch to the window, so whatever is drawn over the button
        // receives it, not just the button.
        tapAt(more)
        Group3.waitFor("the card's menu") { listOf(R.string.flag_inappropriate, R.string.copy_link_button).all { HomeScreens.findText(app.getString(it)) != null } }
        HomeScreens.clickText(app.getString(R.string.copy_link_button))
        // Choosing copy link must close the menu, which is seen when its flag entry disappears.
        Group3.waitFor("the menu closed") { HomeScreens.findText(app.getString(R.string.flag_inappropriate)) == null }
        tapAt(flip)
        // The flip button must start the composer; the -1 default makes a missing presenter type
        // fail.
        assertEquals(PresenterType.ItemFlip.ordinal, shadowOf(magazine).nextStartedActivity?.getIntExtra("extra_presenter_type", -1))
    }

    /** A finger's tap on the screen at the middle of [view]: whatever is drawn there gets it. */
    private fun tapAt(view: View) {
        // The view's top-left corner in window coordinates, which the touch points are built from.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up share one time and the view's centre, and go to the root view, so the
            // window's own hit testing chooses the receiver.
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        // The 500 ms settle lets the click's effects run before the caller checks them.
        UserActions.settle(500)
    }

    /** The connected-accounts screen as the "connect social" link opens it, once it lists the services. */
    private fun openConnectedAccounts(): Pair<android.app.Activity, ListView> {
        // The connect-social link opens the accounts screen in the app's own package.
        val accounts = AppDriver.follow(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showconnectsocial")).setPackage(app.packageName))
        val list = Group3.all(accounts.window.decorView).filterIsInstance<ListView>().first()
        // More than two rows means the service list has loaded past its first entries.
        Group3.waitFor("the services") { (list.adapter?.count ?: 0) > 2 }
        return accounts to list
    }

    /**
     * mapNotNull keeps only ConfigService rows, dropping any other rows the adapter holds.
     */
    private fun services(list: ListView): List<ConfigService> =
        (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it) as? ConfigService }

    /** Taps the row of [serviceId] and starts the screen it opens. */
    private fun tapService(accounts: android.app.Activity, list: ListView, serviceId: String): android.app.Activity {
        // Clicks the position of the row whose service id matches; first throws if the list has no
        // such service.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? ConfigService)?.id == serviceId }, 0)
        return start(shadowOf(accounts).nextStartedActivity)
    }

    /**
     * Job 42: the connected-accounts screen lists the reader's connected Mastodon account and the services one can still
     * sign in to; tapping the account opens its lists, which the server keeps for it.
     */
    @Test
    fun connectedAccountsListServicesAndOpenAccountLists() {
        Group3.signIn("reader@example.invalid", "reader-pass-1")
        val (accounts, list) = openConnectedAccounts()
        // The exact names and order: the connected account first, then the services that can still
        // be signed in to.
        assertEquals(listOf("Mastodon", "Twitter", "YouTube", "Pixelfed", "Bluesky"), services(list).map { it.getName() })
        // The cast fails if the row opens any other screen than the account's lists.
        val lists = tapService(accounts, list, "mastodon") as ServiceListActivity
        Group3.waitFor("the account's lists") { texts(lists.window.decorView).containsAll(listOf("Harbour neighbours", "Lab colleagues")) }
    }

    /**
     * Job 43: connecting Mastodon takes an instance host; one the server doesn't know is turned down, a known one leads
     * to the service's sign-in page. Pixelfed's instance picker verifies its host the same way.
     */
    @Test
    fun fediverseConnectVerifiesHostThenOpensServiceSignIn() {
        Group3.signIn("editor@example.invalid", "editor-pass-2")
        val (accounts, list) = openConnectedAccounts()
        val mastodon = tapService(accounts, list, "mastodon")
        Group3.waitFor("the first question") { UserActions.hasText(mastodon, "Yep!") }
        // This answer moves the flow on to the instance host field.
        UserActions.tapText(mastodon, "Yep!")
        UserActions.settle()
        // Types the host into the first editable field and submits it with Continue.
        fun submitHost(screen: android.app.Activity, host: String) {
            UserActions.typeInto(screen, 0, host)
            UserActions.tapText(screen, "Continue")
        }
        submitHost(mastodon, "nowhere.example.invalid")
        Group3.waitFor("the unknown host's error") { UserActions.hasText(mastodon, "ERROR") }
        // The unknown host must yield the app's error message, not the raw HTTP status.
        assertFalse(UserActions.hasText(mastodon, "HTTP 404"))
        UserActions.tapText(mastodon, "OK")
        submitHost(mastodon, "social.example.invalid")
        // peek waits for the sign-in intent without taking it, so the next line can still read it.
        Group3.waitFor("the sign-in page") { shadowOf(mastodon).peekNextStartedActivity() != null }
        assertEquals("social.example.invalid", shadowOf(mastodon).nextStartedActivity.getStringExtra("service_host"))
        // The same accounts screen is reused, and Pixelfed's picker asks for the host straight
        // away.
        val pixelfed = tapService(accounts, list, "pixelfed")
        UserActions.settle()
        submitHost(pixelfed, "pixels.example.invalid")
        Group3.waitFor("the sign-in page") { shadowOf(pixelfed).peekNextStartedActivity() != null }
        val signIn = shadowOf(pixelfed).nextStartedActivity
        // The queued screen must be the service login and must carry the verified host.
        assertEquals(flipboard.activities.ServiceLoginActivity::class.java.name, signIn.component?.className)
        assertEquals("pixels.example.invalid", signIn.getStringExtra("service_host"))
    }

    private companion object {
        /**
         * The community section id, with its slash percent-encoded as in the other section ids.
         */
        const val GARDENERS = "flipboard/community%2Fgardeners"
    }
}

/** The contrast, in a drawn frame of the top window showing [text] (Compose, or a field's), of its pixel farthest from its commonest one. */
internal fun drawnContrast(text: String): Double {
    // Searches the windows for the first Compose root whose unmerged semantics hold text or
    // editable text equal to text; firstNotNullOf throws if no window shows it.
    val (window, node) = HomeScreens.windowRoots().firstNotNullOf { window ->
        Group3.all(window).filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }
            .firstOrNull { n -> (n.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).any { it.text == text } }?.let { window to it }
    }
    // Draws the whole window into an ARGB bitmap, which gives real pixels only under the native
    // graphics mode.
    val frame = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
    val b = node.boundsInWindow
    val pixels = IntArray(b.width.toInt() * b.height.toInt())
    // Copies just the node's bounds, truncated to whole pixels, with the row stride equal to their
    // width.
    frame.getPixels(pixels, 0, b.width.toInt(), b.left.toInt(), b.top.toInt(), b.width.toInt(), b.height.toInt())
    // The commonest pixel is taken as the background; a region mostly white with dark glyphs gives
    // white.
    val behind = pixels.groupBy { it }.maxBy { it.value.size }.key
    // The highest contrast of any pixel against that background is the text's, and a uniform
    // region gives 1.0.
    return pixels.maxOf { ColorUtils.calculateContrast(it, behind) }
}
