package jobs

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.view.KeyEvent
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import flipboard.activities.AboutActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardDreamSettings
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LicensesFragment
import flipboard.core.R
import flipboard.preference.FLPreferenceActivity
import flipboard.widget.FlipboardWidgetMedium
import jobs.AppDriver.app
import jobs.AppDriver.idle
import jobs.AppDriver.nextStarted
import jobs.AppDriver.start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsJobsTest : JobTest() {
    private val settingsPrefs get() = app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** The settings as a signed-in user opens them, once the user's synced state is in. */
    private fun openSettings(): FragmentActivity {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        AppDriver.waitUntil(what = "the user's state") { AppDriver.manager.currentUser.getUserState() != null }
        return start(Intent(app, FLPreferenceActivity::class.java)) as FragmentActivity
    }

    private fun screen(activity: FragmentActivity): PreferenceFragmentCompat =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as PreferenceFragmentCompat

    private fun PreferenceGroup.all(): List<Preference> =
        (0 until preferenceCount).flatMap { i -> getPreference(i).let { p -> listOf(p) + ((p as? PreferenceGroup)?.all() ?: emptyList()) } }

    private fun pref(activity: FragmentActivity, title: String): Preference? =
        screen(activity).preferenceScreen.all().firstOrNull { it.title?.toString() == title }

    private fun tap(activity: FragmentActivity, title: String) {
        val p = pref(activity, title) ?: throw AssertionError("no \"$title\" in ${screen(activity).preferenceScreen.all().map { it.title }}")
        p.performClick()
        idle()
    }

    /** Job 37: picking "do not use mobile data" in the settings stores the choice and the main screen's summary shows it. */
    @Test
    fun mobileDataChoiceIsStoredAndSummarised() {
        val settings = openSettings()
        tap(settings, app.getString(R.string.settings_mobile_data))
        tap(settings, app.getString(R.string.settings_mobile_data_disabled))
        assertEquals("disabled", settingsPrefs.getString("mobile_data", null))
        settings.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(app.getString(R.string.settings_mobile_data_disabled),
            pref(settings, app.getString(R.string.settings_mobile_data))!!.summary.toString())
    }

    /** Job 30: picking another regional edition of the content guide in the settings stores its locale. */
    @Test
    fun regionalEditionChoiceIsStored() {
        val settings = openSettings()
        AppDriver.waitUntil(what = "the guide's editions") { flipboard.service.ContentGuideStore.editions.size > 1 }
        tap(settings, app.getString(R.string.settings_content_guide_title))
        tap(settings, "English (UK)")
        assertEquals("en_GB", settingsPrefs.getString("content_guide_locale", null))
        assertEquals("en_GB", flipboard.service.ContentGuideStore.locale)
    }

    private fun openPushSettings(): FragmentActivity {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        // A change is synced only once the user's state and sections are in, and a sync of the sign-in's changes
        // still under way would overwrite it: wait until the app and the server agree on the state for a while.
        val user = AppDriver.manager.currentUser
        var since = Long.MAX_VALUE
        AppDriver.waitUntil(30_000, "the signed-in user's state in sync") {
            val synced = user.hasUserState() && user.sections.size > 1 && user.pendingState == null &&
                UserActions.get("/v1/social/getState/1001?userid=1001").contains("\"revision\":${user.getRevision()},\"state\"")
            since = if (synced) minOf(since, System.currentTimeMillis()) else Long.MAX_VALUE
            synced && System.currentTimeMillis() - since > 500
        }
        FLPreferenceActivity.start(app, FLPreferenceActivity.TargetScreen.PushNotifications)
        return start(shadowOf(app).nextStartedActivity) as FragmentActivity
    }

    /** Job 22: magazine bells are a Labs feature: without it the notification settings offer no magazines row. */
    @Test
    fun magazineBellsStayHiddenWithoutLabsFlag() {
        val push = openPushSettings()
        UserActions.settle()
        assertNull(screen(push).findPreference<Preference>("pref_key_magazine_page_link"))
    }

    /** Job 22: with magazine bells on, the notification settings list the subscribed magazines; switching one off unsubscribes it on the server. */
    @Test
    fun bellSubscriptionIsListedAndSwitchedOff() {
        settingsPrefs.edit().putBoolean("pref_key_enable_venetia_magazine_subscriptions", true).commit()
        UserActions.post("/v1/bellnotifications/status?userid=1001", "rawSections" to "flipboard/magazine%2F2002")
        val push = openPushSettings()
        try {
            AppDriver.waitUntil(what = "the subscribed magazines") {
                screen(push).findPreference<Preference>("pref_key_magazine_page_link")?.fragment != null
            }
        } catch (e: AssertionError) {
            val link = screen(push).findPreference<Preference>("pref_key_magazine_page_link")
            throw AssertionError("link=${link?.summary} prefs=${screen(push).preferenceScreen.all().map { it.title }} server=${UserActions.get("/v1/bellnotifications/subscriptions/1001")}", e)
        }
        screen(push).findPreference<Preference>("pref_key_magazine_page_link")!!.performClick()
        idle()
        val bell = pref(push, "Tech Notes") as androidx.preference.SwitchPreferenceCompat
        assertTrue(bell.isChecked)
        bell.performClick()
        push.onBackPressedDispatcher.onBackPressed()
        idle()
        AppDriver.waitUntil(what = "the bell switched off on the server") {
            !UserActions.get("/v1/bellnotifications/subscriptions?userid=1001").contains("Tech Notes")
        }
    }

    /** Job 22: the notification settings name each kind of notice; a switch turned on is saved on the server when the user leaves. */
    @Test
    fun pushSwitchIsSavedOnLeaving() {
        val push = openPushSettings()
        assertEquals(listOf("New posts", "Likes", "Comments", "New followers"),
            screen(push).preferenceScreen.all().filterIsInstance<androidx.preference.SwitchPreferenceCompat>().map { it.title.toString() })
        tap(push, "Comments")
        Group3.leave(push)
        Group3.waitFor("the choice on the server", 20_000) { UserActions.get("/v1/social/getState/1001?userid=1001").contains("\"comment\":true") }
    }

    /** Job 47: the screensaver settings store when new stories are fetched. */
    @Test
    fun screensaverFetchModeIsStored() {
        val dream = start(Intent(app, FlipboardDreamSettings::class.java)) as FlipboardDreamSettings
        val list = dream.findViewById<ListView>(R.id.settings_listview)
        list.performItemClick(null, 1, 1)
        idle()
        val dialog = (dream.supportFragmentManager.findFragmentByTag("daydream_update") as DialogFragment).dialog as AlertDialog
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals("ALWAYS", settingsPrefs.getString("daydream_fetch_items", null))
        assertEquals(FlipboardDreamSettings.AutoUpdateMode.ALWAYS, FlipboardDreamSettings.loadFetchMode())
    }

    /** Job 48: a quick double press of volume-down does not open the issue reporter outside internal builds. */
    @Test
    fun issueReporterStaysClosedOutsideInternalBuilds() {
        val settings = openSettings()
        repeat(2) { settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        idle()
        assertNull(nextStarted(settings))
    }

    /** Job 49: "help and contact us" in the settings opens the help pages. */
    @Test
    fun helpOpensHelpPages() {
        installBrowser()
        val settings = openSettings()
        tap(settings, app.getString(R.string.settings_help_and_contact_us_title))
        val help = nextStarted(settings)!!
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertTrue(help.dataString!!, help.dataString!!.startsWith("https://"))
    }

    /** A browser for web links, as a device has. */
    private fun installBrowser() {
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /** Job 50: the settings' version row opens the about screen with the version, and its licences row opens the licences. */
    @Test
    fun aboutShowsVersionAndOpensLicences() {
        val settings = openSettings()
        tap(settings, app.getString(R.string.about_vc_title))
        val about = start(nextStarted(settings)!!)
        assertTrue(about is AboutActivity)
        val version = about.findViewById<TextView>(R.id.about_flipboard_version).text.toString()
        assertEquals("News Reader 4.3.25", version)
        about.findViewById<android.view.View>(R.id.about_licenses).performClick()
        val licences = start(nextStarted(about)!!) as GenericFragmentActivity
        assertTrue(licences.supportFragmentManager.fragments.any { it is LicensesFragment })
    }

    /** Job 46: a home-screen widget shows a story of the user's feed, its chevrons step through the stories, and tapping one opens it. */
    @Test
    fun widgetShowsFeedStoryAndOpensIt() {
        UserActions.signIn("reader@example.invalid", "reader-pass-1")
        AppDriver.manager.markFirstLaunchDone()
        AppDriver.waitUntil(what = "the user's feed") { AppDriver.manager.currentUser.isReady() && AppDriver.manager.currentUser.getCoverStories()?.items?.isNotEmpty() == true }
        val widgets = AppWidgetManager.getInstance(app)
        val id = shadowOf(widgets).createWidget(FlipboardWidgetMedium::class.java, R.layout.appwidget_medium)
        fun title() = shadowOf(widgets).getViewFor(id)?.findViewById<TextView>(R.id.widget_title)?.text?.toString()
        var rounds = 0
        var settled = 0
        // a story, kept while the feed's fetch ends (its refresh, handled off the main thread, starts again from the first story)
        AppDriver.waitUntil(30_000, "a story in the widget") {
            if (title().isNullOrEmpty() && rounds++ % 50 == 0) {
                // the widget host's periodic update, as the system sends it
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, FlipboardWidgetMedium::class.java))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            }
            settled = if (title().isNullOrEmpty()) 0 else settled + 1
            settled >= 50
        }
        val story = UserActions.get("/v1/users/updateFeed/1001?sections=auth%2Fflipboard%2Fcoverstories&userid=1001")
        val first = title()!!
        assertTrue("$first in the cover stories", story.contains(first))
        // each chevron tap steps one story of the feed, and the widget stays there
        fun tapChevron(chevron: Int): String {
            shadowOf(widgets).getViewFor(id).findViewById<android.view.View>(chevron).performClick()
            val shown = title()
            var quiet = 0
            AppDriver.waitUntil(30_000, "the widget to settle on a story") {
                quiet = if (title() != shown && !title().isNullOrEmpty()) quiet + 1 else 0
                quiet >= 25
            }
            return title()!!
        }
        val order = AppDriver.manager.currentUser.getCoverStories()!!.items.map { it.title }
        val at = order.indexOf(first)
        assertEquals(order.subList(at + 1, at + 4), List(3) { tapChevron(R.id.widget_chevron_next) })
        assertEquals(order[at + 2], tapChevron(R.id.widget_chevron_previous))
        shadowOf(widgets).getViewFor(id).findViewById<android.view.View>(R.id.widget).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened?.component?.className)
    }

    /** Job 56: the settings of a store build have no internal tools section. */
    @Test
    fun internalToolsAreHiddenOutsideInternalBuilds() {
        val settings = openSettings()
        val titles = screen(settings).preferenceScreen.all().map { it.title?.toString() }
        assertTrue(titles.toString(), titles.contains(app.getString(R.string.settings_mobile_data)))
        assertTrue(titles.toString(), "Tools" !in titles && "Labs" !in titles && app.getString(R.string.settings_header_flipster) !in titles)
    }
}
