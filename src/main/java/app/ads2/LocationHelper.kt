/*
 * The usual path runs from maybeShowPrompt to ensureLocation, through a permission request, to
 * startLocationFlow. That flow opens a loading picker, checks location settings, gets the current
 * position, maps it to nearby topics on the IO thread and fills the picker on the main thread.
 * Errors go to LocalTopicErrorHandler. showLocationErrorFrom offers a retry that runs
 * startLocationFlow again. If the turn-on-location screen was shown, the flow continues only when
 * the activity passes its result to onLocationSettingsResult. The chosen topics end in
 * addFavoritesFrom, which adds them to home only while the favorites limit allows.
 */
package app.ads2

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.util.StringFormatter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import dialog.AlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.dialog2.TopicPickerDialog
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Local topics from the user's location: asks for the location permission, makes sure location is
 * switched on, finds the device's place with Play services, asks the server for nearby topics and
 * lets the user follow some of them, which are then added to home.
 */
object LocationHelper {
    /** The request code of the "turn on location" screen of Play services. */
    const val REQUEST_CODE_LOCATION_SETTINGS = 120
    /**
     * This is set once the launch offer has been shown, so maybeShowPrompt does not show it again
     * while the setting remains.
     */
    private const val PREF_PROMPT_SHOWN = "pref_key_local_topics_prompt_shown"
    /**
     * Both timeouts in startLocationFlow use this limit.
     */
    private const val LOCATION_TIMEOUT_SECONDS = 20L

    /**
     * This is held in the object, so it lasts as long as the process and is shared by every caller
     * of the getter and setter. It is null until set.
     */
    private var lastLocation: Location? = null

    @JvmStatic
    fun getLastLocation(): Location? = lastLocation

    @JvmStatic
    fun setLastLocation(location: Location?) {
        lastLocation = location
    }

    /** True when Play services can find the device's place. */
    @JvmStatic
    fun isLocationAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(FlipboardManager.instance.appContext) == ConnectionResult.SUCCESS

    /**
     * Offers local topics once, at launch. @return true if the offer is shown, so other launch
     * prompts wait.
     */
    @JvmStatic
    fun maybeShowPrompt(activity: FlipboardActivity, source: String): Boolean {
        val prefs = SettingsPrefs.getSettingsPrefs()
        // No offer is shown without Play services location, after an earlier offer, or when the
        // permission is already granted.
        if (!isLocationAvailable() || prefs.getBoolean(PREF_PROMPT_SHOWN, false) || hasLocationPermission(activity)) {
            return false
        }
        // The setting is written before the dialog opens, so even a dismissed offer counts as the
        // one offer.
        prefs.edit().putBoolean(PREF_PROMPT_SHOWN, true).apply()
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, source)
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_soft)
        enterEvent.submit(true)
        // Accepting leads to ensureLocation; the negative button does nothing here.
        TopicPickerDialog.TopicPickerDialogBuilder(activity, false, R.string.local_topics_prompt_title,
            R.string.local_topics_prompt_message, R.string.local_topics_prompt_accept, R.string.not_now_button,
            { ensureLocation(activity, source) }, {}, GpsSoftPromptListener(source)).show()
        return true
    }

    /** Finds local topics, asking for the location permission first when the app lacks it. */
    @JvmStatic
    fun ensureLocation(activity: FlipboardActivity, source: String) {
        // With the permission already held the flow starts at once. Otherwise the system prompt is
        // logged as gps_prompt_system and the permission is requested.
        if (hasLocationPermission(activity)) {
            startLocationFlow(activity, source)
        } else {
            val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, source)
            enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
            enterEvent.submit(true)
            // An error from the permission request is passed to GpsPromptResultHandler as a
            // refusal (false), the same as a denied permission.
            activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(GpsPromptResultHandler(source, activity)) { GpsPromptResultHandler(source, activity).onResult(false) }
        }
    }

    /**
     * Shows the topic picker while it loads, finds the device's place and the topics near it, and
     * fills the picker with them.
     */
    @JvmStatic
    fun startLocationFlow(activity: FlipboardActivity, source: String) {
        // NearbyTopicsHandler and LocalCategoryExitListener share this one value, which starts as
        // null.
        val pageNum = AtomicReference<Int?>(null)
        val picker = TopicPickerDialog.TopicPickerDialogBuilder(activity, true, R.string.local_topics_picker_title,
            R.string.local_topics_picker_loading_message, R.string.social_button_follow, R.string.not_now_button,
            {}, {}, LocalCategoryExitListener(source, pageNum)).build()
        // The picker is shown first, built in loading mode with its loading message, while the
        // location and the topics are fetched.
        picker.show()

        val client = LocationServices.getFusedLocationProviderClient(activity)
        // setCancellable ties this token to the subscription, so disposing the chain or a timeout
        // cancels a pending current-location request.
        val cancellation = CancellationTokenSource()
        // The location is passed to LastLocationHandler, NearbyLocationMapper fetches topics on
        // the IO thread, and results and errors reach the picker's handlers on the main thread. A
        // location that takes longer than LOCATION_TIMEOUT_SECONDS becomes a
        // LOCATION_RETRIEVAL_TIMEOUT error.
        Observable.create<Location> { emitter ->
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 0L).build())
                .build()
            val currentLocation = CurrentLocationRequest(client, cancellation.token, emitter)
            // The position is asked for only after the settings check passes. A failed check
            // becomes a LOCATION_RETRIEVAL_ERROR carrying the failure as its cause.
            LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                .addOnSuccessListener { currentLocation(it) }
                .addOnFailureListener { emitter.tryOnError(FeedLoadException(FeedLoadException.ErrorType.LOCATION_RETRIEVAL_ERROR, it)) }
            emitter.setCancellable { cancellation.cancel() }
        }
            .timeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS, Observable.error(
                FeedLoadException(FeedLoadException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT, null)))
            .doOnNext { LastLocationHandler(it) }
            .observeOn(Schedulers.io())
            .flatMap(NearbyLocationMapper)
            .timeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NearbyTopicsHandler(picker, activity, source, pageNum), LocalTopicErrorHandler(picker, source, activity))
    }

    /** Handles the answer of Play services' "turn on location" screen. */
    @JvmStatic
    fun onLocationSettingsResult(activity: FlipboardActivity, requestCode: Int, resultCode: Int, source: String) {
        // Results for other request codes are ignored, so the activity can forward every result
        // here.
        if (requestCode != REQUEST_CODE_LOCATION_SETTINGS) {
            return
        }
        val success = resultCode == Activity.RESULT_OK
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).set(UsageEvent.CommonEventData.nav_from, source)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_location_services)
        // success is 1 only for RESULT_OK, and only in that case is the flow started again.
        exitEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        exitEvent.submit(true)
        if (success) {
            startLocationFlow(activity, source)
        }
    }

    /** Tells the user the local topics could not be found and offers to try again. */
    @JvmStatic
    fun showLocationErrorFrom(activity: FlipboardActivity, exception: FeedLoadException, topic: String) {
        // The topic argument is logged as nav_from and reused as the source of the retry, so a
        // retry keeps the original entry point.
        val errorEvent = UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.nav_from, topic)
        errorEvent.set(UsageEvent.CommonEventData.type, exception.errorType.errorString)
        errorEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.EventDataType.local_category_selector)
        errorEvent.submit(true)
        TopicPickerDialog.TopicPickerDialogBuilder(activity, false, R.string.local_topics_error_title,
            R.string.local_topics_error_message, R.string.local_topics_try_again, R.string.not_now_button,
            { startLocationFlow(activity, topic) }, {}, GpsRepromptListener(topic)).show()
    }

    /** Follows the chosen topics and adds them to home, unless home has no room for them. */
    @JvmStatic
    fun addFavoritesFrom(activity: FlipboardActivity, choices: Set<TopicInfo>, topic: String) {
        // An empty set follows nothing and shows no toast.
        if (choices.isEmpty()) {
            return
        }
        val user = FlipboardManager.instance.currentUser
        // Only the last addSection call passes true in that position. For example, with three
        // choices the indexes 0 and 1 pass false and index 2 passes true.
        val last = choices.size - 1
        choices.forEachIndexed { index, choice ->
            user.addSection(Section(choice), true, index == last, topic, null, null)
        }
        val titles = choices.joinToString(", ") { it.title ?: it.remoteid }
        // If the favorites count plus the number of choices would exceed maxFavoritesCount (for
        // example 18 + 3 > 20), none of the choices are added to home. They stay followed, and the
        // toast says only that they were followed.
        if (FavoritesManager.countStaticFeeds() + choices.size > ConfigSettingStore.getConfig().maxFavoritesCount) {
            showFavoritesFullFrom(activity, titles)
            showFollowSuccessFrom(activity, choices, false)
        } else {
            AddTopicsToHomeHandler(user)(choices)
            showFollowSuccessFrom(activity, choices, true)
        }
    }

    /** Confirms the topics the user now follows. */
    @JvmStatic
    fun showFollowSuccessFrom(activity: FlipboardActivity, choices: Set<TopicInfo>, addedToHome: Boolean) {
        // A choice without a title is listed by its remote id. All names are joined with commas
        // into one format argument.
        val titles = choices.joinToString(", ") { it.title ?: it.remoteid }
        val message = StringFormatter.format(activity.getString(
            if (addedToHome) R.string.local_topics_followed_added_to_home else R.string.section_followed_toast_message), titles)
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /** Tells the user home is full, so [title] was followed but not added to home. */
    @JvmStatic
    fun showFavoritesFullFrom(activity: FlipboardActivity, title: String) {
        val builder = AlertDialogBuilder(activity)
        builder.setTitle(R.string.favorites_full_alert_title)
        builder.setMessage(StringFormatter.format(activity.getString(R.string.favorites_full_alert_message_format), title))
        builder.setPositiveButton(R.string.ok_button, null)
        activity.showAlertDialogSafely(builder)
    }

    /**
     * This checks the same ACCESS_COARSE_LOCATION permission that ensureLocation requests. Fine
     * location is never checked.
     */
    private fun hasLocationPermission(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}
