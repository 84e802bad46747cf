package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.annotation.StringRes
import app.util.PendingIntentFlags
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.util.FlipLog
import io.reactivex.rxjava3.core.Single
import storage.SharedPreferencesFactory

/**
 * Keeps the home-screen widgets' state: which section each widget shows (stored as "<id>Section",
 * the shown item as "<id>ItemId"), one [WidgetSection] per shown section, and the alarm that
 * updates the widgets at the chosen [updateInterval].
 */
class FlipboardWidgetManager {
    private object WidgetPreferencesProvider : Function0<SharedPreferences> {
        override fun invoke(): SharedPreferences {
            val context = FlipboardManager.instance.appContext
            return SharedPreferencesFactory.sharedPreferences(context, SharedPreferencesFactory.Name.widget_state)
        }
    }

    val preferences: SharedPreferences by lazy(WidgetPreferencesProvider)

    val log: FlipLog = FlipLog.getOrCreate("widget")

    val logger: FlipLog get() = log

    private val sections = HashMap<String, WidgetSection>()

    /** The remote id of the section widget [appWidgetId] shows, or null before it was first loaded. */
    fun getSectionId(appWidgetId: Int): String? = preferences.getString("${appWidgetId}Section", null)

    /** The section of widget [appWidgetId]: the one stored for it, else the user's cover stories. */
    internal fun loadSection(context: Context, appWidgetId: Int): Single<WidgetSection> =
        Single.fromCallable { sectionFor(context.applicationContext, appWidgetId) }

    @Synchronized
    private fun sectionFor(context: Context, appWidgetId: Int): WidgetSection {
        val user = FlipboardManager.instance.currentUser
        val storedId = getSectionId(appWidgetId)
        val section = storedId?.let { user.getSectionById(it) } ?: user.getCoverStories()
            ?: throw IllegalStateException("No section to show in widget $appWidgetId")
        if (storedId != section.remoteId) {
            preferences.edit().putString("${appWidgetId}Section", section.remoteId).apply()
            if (storedId == null) {
                // a new widget: include it in the update alarm
                start()
            }
        }
        return sections.getOrPut(section.remoteId) { WidgetSection(context, section) }
    }

    /** Forgets the sections no remaining widget shows (their preferences are already removed). */
    @Synchronized
    fun removeWidgets(appWidgetIds: IntArray) {
        log.d { "removeWidgets ${appWidgetIds.joinToString()}" }
        val shownIds = preferences.all.filterKeys { it.endsWith("Section") }.values.toSet()
        val unused = sections.keys.filter { it !in shownIds }
        for (sectionId in unused) {
            sections.remove(sectionId)?.dispose()
        }
        start()
    }

    /** (Re)schedules the periodic update of every widget, or cancels it for [WidgetUpdateInterval.NEVER]. */
    fun start() {
        val context = FlipboardManager.instance.appContext
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val widgetManager = AppWidgetManager.getInstance(context) ?: return
        val interval = updateInterval.millis
        listOf(FlipboardWidgetMedium::class.java, FlipboardWidgetSmall::class.java).forEachIndexed { index, provider ->
            val ids = widgetManager.getAppWidgetIds(ComponentName(context, provider)) ?: IntArray(0)
            val intent = Intent(context, provider)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            val pendingIntent = PendingIntent.getBroadcast(
                context, UPDATE_REQUEST_CODE + index, intent,
                PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
            )
            if (interval <= 0 || ids.isEmpty()) {
                alarmManager.cancel(pendingIntent)
            } else {
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pendingIntent
                )
            }
        }
    }

    companion object {
        private const val KEY_UPDATE_INTERVAL = "pref_key_widget_update_interval_millis"
        private const val UPDATE_REQUEST_CODE = 7300

        val instance: FlipboardWidgetManager by lazy { FlipboardWidgetManager() }

        val prefs: SharedPreferences get() = instance.preferences

        /** How often the widgets fetch a new story; stored in milliseconds. */
        var updateInterval: WidgetUpdateInterval
            get() {
                val millis = prefs.getLong(KEY_UPDATE_INTERVAL, WidgetUpdateInterval.NEVER.millis)
                return WidgetUpdateInterval.entries.firstOrNull { it.millis == millis } ?: WidgetUpdateInterval.NEVER
            }
            set(value) {
                prefs.edit().putLong(KEY_UPDATE_INTERVAL, value.millis).apply()
                instance.start()
            }

        enum class WidgetUpdateInterval(val millis: Long, @StringRes val displayNameResId: Int) {
            NEVER(0L, R.string.widget_config_never),
            HALF_HOUR(AlarmManager.INTERVAL_HALF_HOUR, R.string.widget_config_half_hour),
            HOUR(AlarmManager.INTERVAL_HOUR, R.string.widget_config_hour),
            THREE_HOURS(3 * AlarmManager.INTERVAL_HOUR, R.string.widget_config_three_hours),
            HALF_DAY(AlarmManager.INTERVAL_HALF_DAY, R.string.widget_config_half_day)
        }
    }
}
