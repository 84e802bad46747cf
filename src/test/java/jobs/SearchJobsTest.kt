/*
 * Drives search, the content-guide deep link and view history through the app's activities. Each
 * test starts or follows an intent, waits for server-filled text to show, taps it, and checks the
 * intent the tap started. Views walks the decor view tree, filters shown TextViews by exact text,
 * and taps through to the nearest clickable ancestor, idling the app afterwards. When a wait
 * fails, two tests rethrow its AssertionError with a dump of the screen's texts, or of the history
 * table, to show what was there instead.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.search.SearchPhoneActivity
import flipboard.history.ViewHistoryActivity
import flipboard.service.FeedUpdater
import app.ads2.IntentLauncher
import jobs.AppDriver.app
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchJobsTest : JobTest() {

    /** Job 29: a typed query is searched on the server; the results show the matching topic, and tapping it opens it. */
    @Test
    fun searchShowsServerResultsAndOpensOne() {
        val search = start(Intent(app, SearchPhoneActivity::class.java))
        val input = search.findViewById<EditText>(R.id.search_view_input)
        input.setText("science")
        // Enter is simulated with a single key-down event sent to the input.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        try {
            // Each poll calls UserActions.settle(100) before looking for a shown view whose text
            // is exactly "# SCIENCE".
            waitUntil(what = "search results") { UserActions.settle(100); Views.withText(search, "# SCIENCE").isNotEmpty() }
        } catch (e: AssertionError) {
            // Rethrows with each TextView's text and isShown, keeping the timeout as the cause.
            throw AssertionError(Views.all(search).filterIsInstance<android.widget.TextView>().map { "${it.text}/${it.isShown}" }.toString(), e)
        }
        // The unrelated topic must be absent, so the results show only what matches the query.
        assertTrue(Views.withText(search, "Technology").isEmpty())
        Views.tap(Views.withText(search, "# SCIENCE").first())
        val opened = nextStarted(search)
        assertEquals(SectionActivity::class.java.name, opened?.component?.className)
        // A loose check: the extras' string form must mention the lowercase id.
        assertTrue("$opened", opened!!.extras.toString().contains("science"))
    }

    /** Job 30: the content-guide link opens the guide from the server; tapping one of its topics opens that topic. */
    @Test
    fun contentGuideLinkShowsGuideAndOpensTopic() {
        // The deep link is pinned to the app's package, so only the app's own activities can
        // handle it.
        val guide = AppDriver.follow(Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showcontentguide")).setPackage(app.packageName))
        waitUntil(what = "the guide's topics") { UserActions.settle(100); Views.withText(guide, "Technology").isNotEmpty() }
        Views.tap(Views.withText(guide, "Technology").first())
        val opened = nextStarted(guide)
        assertEquals(SectionActivity::class.java.name, opened?.component?.className)
        assertTrue("$opened", opened!!.extras.toString().contains("technology"))
    }

    /** Job 34: an item the user reads is kept in the view history, which lists it. */
    @Test
    fun readItemIsListedInViewHistory() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        // Polls until the signed-in user's sections include the news topic.
        waitUntil(what = "the user's sections") { manager.currentUser.findSectionById("flipboard/topic%2Fnews") != null }
        val news = manager.currentUser.findSectionById("flipboard/topic%2Fnews")!!
        FeedUpdater.refreshSection(news, false, false)
        waitUntil(what = "the news feed") { news.itemsList.isNotEmpty() }
        // The first item with a title, since the title is what the history list is searched for;
        // this throws if none has one.
        val item = news.itemsList.first { it.title != null }
        val detail = start(IntentLauncher.getDetailIntent(app, item.id, news.remoteId, "section"))
        assertTrue(detail is DetailActivity)
        assertFalse(detail.isFinishing)
        // The history screen is opened only after this preference flag is set.
        waitUntil(what = "the item stored in the history") { manager.preferences.getBoolean("view_history_has_items", false) }
        val history = start(Intent(app, ViewHistoryActivity::class.java).putExtra("flipboard_nav_from", "profile"))
        try {
            waitUntil(what = "the history list") { UserActions.settle(100); Views.withText(history, item.title!!).isNotEmpty() }
        } catch (e: AssertionError) {
            val db = flipboard.history.ViewHistoryDatabase.getInstance()
            // On failure the database is read on the IO dispatcher inside runBlocking, giving the
            // row count and a page of history rows for the message.
            val (count, rows) = kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
                db.query(androidx.sqlite.db.SimpleSQLiteQuery("SELECT count(*) FROM view_history")).use { it.moveToFirst(); it.getInt(0) } to
                    db.viewHistoryDao().getViewHistory(1, true, 20)
            }
            throw AssertionError("rows=$count read=${rows.size} " + item.title + ": " + Views.all(history).map { "${it.javaClass.simpleName}:${(it as? android.widget.TextView)?.text}/${it.isShown}" }.toString(), e)
        }
    }
}

/** Finding and tapping views of the classic (non-Compose) screens. */
object Views {
    private fun collect(view: View, into: MutableList<View>) {
        into.add(view)
        // Pre-order, depth-first: each view is added before its children, all into the one list.
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), into)
    }

    fun all(activity: Activity): List<View> = allIn(activity.window.decorView)

    fun allIn(root: View): List<View> = ArrayList<View>().also { collect(root, it) }

    /** Shown text views whose text is [text]. */
    fun withText(activity: Activity, text: String): List<TextView> =
        all(activity).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }

    /** Taps [view], or the nearest tappable view holding it. */
    fun tap(view: View) {
        var v: View? = view
        // Climbs from the view through its parents until one is clickable; a parent that is not a
        // View ends the climb with null.
        while (v != null && !v.isClickable) v = v.parent as? View
        // Fails if no clickable view was found or its performClick handled nothing.
        assertTrue("nothing tappable holds $view", v?.performClick() == true)
        // Idling after the tap lets the activity start or post work it triggered before the test
        // checks it.
        AppDriver.idle()
    }
}
