/*
 * Drives the first-launch flow end to end under Robolectric, on a phone and on a tablet. Each test
 * follows the launcher intent to a cover or picker screen and taps through topic or category
 * choices. It then fills the sign-up or sign-in steps on the login screen and feeds that screen's
 * result back to the picker, so the picker can move on to home or the TOC. Robolectric records
 * started intents instead of launching them, so every hand-off reads the next started intent and
 * starts it by hand. The login result is passed back only after the login screen is finishing, and
 * the assertions then read the shared manager for first-launch state, login and followed sections.
 */
package jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FirstLaunchCategoryPickerActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.TopicPickerActivity
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.FirstRunSection
import flipboard.model.TopicInfo
import jobs.AppDriver.follow
import jobs.AppDriver.launcherIntent
import jobs.AppDriver.manager
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import jobs.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class OnboardingJobsTest : JobTest() {

    /** Job 2: on a phone the cover leads to the topic picker, then sign-up, then home with the picked topics. */
    @Test
    fun phoneOnboardingAddsPickedTopicsToHome() {
        val cover = follow(launcherIntent()) as FirstLaunchCoverActivity
        // The label check runs on the cover's button before it is tapped, while it still shows as
        // first laid out.
        assertShowsItsWord(cover.findViewById(R.id.first_launch_get_started_button))
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        // The intent the cover asked to start after the click; the !! fails the test here if the
        // click started nothing.
        val picker = start(nextStarted(cover)!!) as TopicPickerActivity
        // Only TopicTagViews whose tag is a TopicInfo count, so the wait ends once visible tags
        // bound to topic data are laid out.
        val tags = waitForViews(picker, "topics from the server") { it is TopicTagView && it.tag is TopicInfo }
        assertShowsItsWord(picker.findViewById(R.id.topic_picker_continue_button))
        // Taps the first three tags in tree order and records their remoteids; with fewer than
        // three tags, all of them are picked.
        val picked = tags.take(3).map { it.performClick(); (it.tag as TopicInfo).remoteid }
        val continueButton = picker.findViewById<View>(R.id.topic_picker_continue_button)
        // The continue button must be enabled once topics are picked.
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        // Kept because returnResult needs the same intent as the request the result answers.
        val signUpIntent = nextStarted(picker)!!
        val login = start(signUpIntent) as AccountLoginActivity
        signUp(login, "newcomer@example.invalid", "newcomer-pass-4", "Nova Newcomer")
        // signUp has already waited for the login screen to finish, so its result code and data
        // are set before they are handed back.
        returnResult(picker, signUpIntent, login)

        // Each nextStarted call on the picker yields a later intent: the first was sign-up, this
        // one is home.
        val home = nextStarted(picker)!!
        assertEquals(HomeCarouselActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("from_first_launch", false))
        assertFalse(manager.isFirstLaunch)
        assertTrue(manager.currentUser.isLoggedIn)
        val followed = manager.currentUser.sections.map { it.remoteId }
        // containsAll lets home follow more sections than the three picked.
        assertTrue("picked $picked, home has $followed", followed.containsAll(picked))
    }

    /** Job 3: on a tablet the cover flips to category tiles; the chosen ones are added and the TOC opens on its sections page, drawn. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    fun tabletOnboardingAddsChosenCategoriesAndOpensToc() {
        // With the sw720dp-land qualifier the launcher lands straight on the category picker; the
        // cast fails on any other screen.
        val picker = follow(launcherIntent()) as FirstLaunchCategoryPickerActivity
        val tiles = waitForViews(picker, "category tiles") { it.tag is FirstRunSection }
        // Sections the manager already preselects; a tile with one of these ids starts chosen, so
        // tapping it would not add a section.
        val preselected = manager.firstRunSections.map { it.remoteid }.toSet()
        assertTrue(preselected.isNotEmpty())
        // The first tile not preselected, so tapping it adds a section; this throws if every tile
        // is preselected.
        val extra = tiles.first { (it.tag as FirstRunSection).remoteid !in preselected }
        extra.performClick()
        picker.findViewById<View>(R.id.first_run_done_button).performClick()

        val signUpIntent = nextStarted(picker)!!
        val login = start(signUpIntent) as AccountLoginActivity
        signUp(login, "tablet-reader@example.invalid", "tablet-pass-5", "Tab Reader")
        returnResult(picker, signUpIntent, login)

        // The TOC intent is started after the result is handled, so the wait peeks without
        // consuming, and nextStarted takes it on the next line.
        waitUntil(what = "the table of contents") { shadowOf(picker).peekNextStartedActivity() != null }
        val toc = nextStarted(picker)!!
        assertEquals(TabletTocActivity::class.java.name, toc.component!!.className)
        val followed = manager.currentUser.sections.map { it.remoteId }
        // The expected set is the preselected ids plus the extra tile's id, e.g. {a, b} + c gives
        // {a, b, c}.
        val chosen = preselected + (extra.tag as FirstRunSection).remoteid
        assertTrue("chose $chosen, home has $followed", followed.containsAll(chosen))
        assertFalse(manager.isFirstLaunch)
        // Starting the TOC intent builds the screen whose tiles are checked below.
        val screen = start(toc)
        waitUntil(what = "the tiles page drawn with its tiles") {
            val titles = Views.all(screen).filter { it.id == R.id.toc_tile_title && it.isShown }.map { (it as TextView).text.toString() }
            // The titles must be non-empty, since containsAll of an empty list always holds; each
            // shown title must also be drawn, not just laid out.
            titles.isNotEmpty() && drawnTexts(screen.window.decorView).containsAll(titles)
        }
    }

    /** Job 41: on the first launch a reader who has an account signs in on the sign-up screen with e-mail and password; the app switches to the account and opens home. */
    @Test
    fun existingReaderSignsInDuringOnboarding() {
        // Same cover-to-picker path as job 2, without the label checks.
        val cover = follow(launcherIntent()) as FirstLaunchCoverActivity
        cover.findViewById<View>(R.id.first_launch_get_started_button).performClick()
        val picker = start(nextStarted(cover)!!) as TopicPickerActivity
        waitForViews(picker, "topics from the server") { it is TopicTagView && it.tag is TopicInfo }.take(3).forEach { it.performClick() }
        picker.findViewById<View>(R.id.topic_picker_continue_button).performClick()
        val signUpIntent = nextStarted(picker)!!
        val login = start(signUpIntent) as AccountLoginActivity
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText("reader@example.invalid")
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        val passwordLayout = login.findViewById<View>(R.id.account_login_password_input_layout)
        waitUntil(what = "the password step") { passwordLayout.visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.account_login_password).setText("reader-pass-1")
        // The second tap on the same next button submits the password of the existing account.
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        // Unlike signUp, no details step is awaited: the existing account finishes the login
        // screen right after the password.
        waitUntil(what = "the login screen to finish") { login.isFinishing }
        returnResult(picker, signUpIntent, login)
        assertTrue(manager.currentUser.isLoggedIn)
        // The current user must now be the signed-in account's uid.
        assertEquals("1001", manager.currentUser.uid)
        // The ?. chain turns a missing intent into null, so assertEquals reports it with both
        // class names.
        assertEquals(HomeCarouselActivity::class.java.name, nextStarted(picker)?.component?.className)
    }

    // ---- helpers ----

    /** An IconButton shows: it has a background for its tint, and its word is laid out at least as wide as the word. */
    private fun assertShowsItsWord(button: View) {
        val word = button.findViewById<TextView>(R.id.icon_button_text)
        assertNotNull("no background under \"${word.text}\"", button.background)
        // measureText gives the label's width in the TextView's own paint, and toInt truncates it,
        // e.g. 87.6 px becomes 87, so a view 87 px wide passes.
        val wordWidth = word.paint.measureText(word.text.toString()).toInt()
        assertTrue("\"${word.text}\" is laid out ${word.width} px wide, narrower than its ${wordWidth} px", word.width >= wordWidth)
    }

    /** The texts [view] draws when a frame draws it. */
    private fun drawnTexts(view: View): List<String> = ArrayList<String>().also { drawn ->
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            // The canvas draws into a bitmap of the view's size, so the view must already be laid
            // out with a nonzero size. Each text drawn through this overload adds its start..end
            // slice, e.g. "Science News" with 0 and 7 adds "Science".
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                drawn.add(text.subSequence(start, end).toString())
            }
        })
    }

    /** Signs up on the login screen with e-mail, password and full name, as the user types them. */
    private fun signUp(login: AccountLoginActivity, email: String, password: String, name: String) {
        login.findViewById<View>(R.id.account_login_email_button).performClick()
        login.findViewById<EditText>(R.id.account_login_username_or_email).setText(email)
        // The same next button first submits the e-mail, then later the password.
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        val passwordLayout = login.findViewById<View>(R.id.account_login_password_input_layout)
        // The password layout is looked up once and polled until the e-mail step reveals it.
        waitUntil(what = "the password step") { passwordLayout.visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        login.findViewById<View>(R.id.account_login_email_next_button).performClick()
        val details = login.findViewById<View>(R.id.account_login_full_name)
        // After the password, the flow moves on to a details step asking for the full name; the
        // wait polls isShown so the field is visible before it is filled.
        waitUntil(what = "the details step") { details.isShown }
        login.findViewById<EditText>(R.id.account_login_full_name).setText(name)
        login.findViewById<View>(R.id.account_login_details_next_button).performClick()
        // Waiting for isFinishing means the screen has called finish, so returnResult reads its
        // final result.
        waitUntil(what = "the login screen to finish") { login.isFinishing }
    }

    /** Hands the result [callee] finished with back to [caller], as the system does. */
    private fun returnResult(caller: Activity, request: Intent, callee: Activity) {
        // The callee's shadow holds the result code and intent it set before finishing.
        val shadow = shadowOf(callee)
        // Delivers the result to the caller as an answer to the request intent.
        shadowOf(caller).receiveResult(request, shadow.resultCode, shadow.resultIntent)
        // Idling runs the work the result posted, e.g. starting the next screen, before the test
        // reads nextStarted.
        AppDriver.idle()
    }

    /** Lays out [activity] on a screen-sized window and waits until views matching [match] show. */
    private fun waitForViews(activity: Activity, what: String, match: (View) -> Boolean): List<View> {
        var found = emptyList<View>()
        waitUntil(what = what) {
            val root = activity.window.decorView
            // Each poll measures the decor view at exactly 1080×1920 px, so views added since the
            // last poll get a size before they are matched.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            // found keeps the matches of the last poll, which after a successful wait is the
            // non-empty one.
            found = descendants(root).filter { it.visibility == View.VISIBLE && match(it) }
            found.isNotEmpty()
        }
        return found
    }

    /**
     * Pre-order walk: the view itself first, then each child's subtree in child order.
     */
    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    @Suppress("unused")
    private fun latestDialogText(): String? {
        val dialog = ShadowDialog.getLatestDialog() ?: return null
        return dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString()
    }

    @Suppress("unused")
    private fun assertShown(v: View?) = assertNotNull(v)
}
