/*
 * Drives home-screen story widgets: each update or custom broadcast becomes, per widget id, a
 * section load on an IO thread, after which a RemoteViews layout is built on the main thread and
 * pushed to AppWidgetManager. Login state and the requested action choose between a sample, a
 * loading or a story layout, and the widget's options bundle chooses a Small, Medium or Large
 * bucket. The item on screen is remembered per widget in FlipboardWidgetManager preferences under
 * "<id>ItemId"; previous and next chevron broadcasts step through it, a refresh clears it, and
 * onDeleted removes it along with "<id>Section". When the item has a usable image, the story views
 * are pushed once before the image loads and again when loading ends.
 */
package flipboard.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import app.ads2.CrashlyticsLogger
import app.ads2.VideoIntentFactory.createVideoIntent
import app.ads2.IntentLauncher

import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.gui.section.LinkRouter
import flipboard.gui.section.SectionTextHelper
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.widget.StoryWidgetProvider.WidgetAction.ACTION_NEXT_ITEM
import flipboard.widget.StoryWidgetProvider.WidgetAction.ACTION_PREVIOUS_ITEM
import flipboard.widget.StoryWidgetProvider.WidgetAction.ACTION_WIDGET_LOADING
import flipboard.widget.StoryWidgetProvider.WidgetAction.ACTION_WIDGET_REFRESH

import java.util.Locale

import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import app.util.px
import app.util.screenHeight
import app.util.screenWidth
import app.util.PendingIntentFlags.withMutability

/**
 * Base class for the widget providers.
 */
abstract class StoryWidgetProvider : AppWidgetProvider() {

    /**
     * Builds the placeholder layout for the widget's size bucket. Its logo opens the app through
     * the "widget" section, with extras naming this widget id, the bucket's value string and tap
     * type "logo". Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent
     * gets these extras in place of its old ones.
     */
    private fun buildLoadingViews(
        context: Context,
        widgetManager: AppWidgetManager,
        appWidgetId: Int,
    ): RemoteViews {
        val sizeInfo = getWidgetSize(context, widgetManager, appWidgetId)
        val intent = LaunchActivity.createIntentForSection(context, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, sizeInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        }

        val layoutRes = when (sizeInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_loading_small
            WidgetSize.Medium -> R.layout.appwidget_loading_medium
            WidgetSize.Large -> R.layout.appwidget_loading_large
        }
        return RemoteViews(context.packageName, layoutRes).apply {
            setOnClickPendingIntent(
                R.id.appwidget_loading_logo,
                PendingIntent.getActivity(context, 0, intent, withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
            )
        }
    }

    /**
     * Used for logged-out users and on first launch. The whole sample and its call-to-action share
     * one PendingIntent that starts LaunchActivity directly, with tap type "sample". Title and
     * subtitle sizes then grow with the reported height.
     */
    private fun buildSampleViews(
        context: Context,
        widgetManager: AppWidgetManager,
        appWidgetId: Int,
    ): RemoteViews {
        val sizeInfo = getWidgetSize(context, widgetManager, appWidgetId)
        val intent = Intent(context, LaunchActivity::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, sizeInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "sample")
        }

        val layoutRes = when (sizeInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_sample_small
            WidgetSize.Medium -> R.layout.appwidget_sample_medium
            WidgetSize.Large -> R.layout.appwidget_sample_large
        }
        return RemoteViews(context.packageName, layoutRes).apply {
            val pi = PendingIntent.getActivity(context, 0, intent, withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
            setOnClickPendingIntent(R.id.appwidget_sample, pi)
            setOnClickPendingIntent(R.id.appwidget_sample_cta, pi)

            // Height is -1 when the options bundle was null and 0 when the key was missing, so
            // both keep the layout's own text sizes.
            if (sizeInfo.height <= 0) return@apply

            // Grow the text with the widget height
            if (sizeInfo.size == WidgetSize.Medium || sizeInfo.size == WidgetSize.Large) {
                // Adds one dip per full 55 units of height above 170, using integer division. For
                // height 280: (280 - 170) / 55 = 2, giving a 22dip title and a 14dip subtitle. For
                // height 100: -70 / 55 truncates to -1, giving a 19dip title.
                val actualGrowingRange = (sizeInfo.height - 170) / 55
                setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, 20f + actualGrowingRange)
                setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, 12f + actualGrowingRange)
            } else {
                // The small layout grows faster, one dip per 15 units above 80. For height 110: 30
                // / 15 = 2, giving a 15dip title and an 11dip subtitle.
                val actualGrowingRange = (sizeInfo.height - 80) / 15
                setTextViewTextSize(R.id.appwidget_sample_title, TypedValue.COMPLEX_UNIT_DIP, 13f + actualGrowingRange)
                setTextViewTextSize(R.id.appwidget_sample_subtitle, TypedValue.COMPLEX_UNIT_DIP, 9f + actualGrowingRange)
            }
        }
    }

    /**
     * Returns the item to show, found from the remembered id plus an offset: +1 for next, -1 for
     * previous, 0 to stay. It returns null only when the section still has no items after a
     * reload. The chosen id is saved, so the next chevron press steps from it.
     */
    private fun pickWidgetItem(
        widgetSection: WidgetSection,
        widgetId: Int,
        currentWidgetIndexOffset: Int,
    ): FeedItem? {
        widgetSection.section.refresh()
        val manager = FlipboardWidgetManager.instance
        // An empty string means no item is remembered yet, as for a new widget or right after a
        // refresh.
        var itemId = manager.preferences.getString(widgetId.toString() + "ItemId", "")

        if (widgetSection.items.isEmpty()) {
            widgetSection.reloadItems()
        }
        val items = widgetSection.items
        if (items.isEmpty()) {
            manager.logger.error { "flattenItems is empty." }
            return null
        }

        // Both a missing id and an id no longer in the list give -1, which restarts at index 0.
        val currentIndex = if (itemId != "") items.indexOfFirst { it.id == itemId } else -1
        val nextIndex = if (currentIndex != -1) currentIndex + currentWidgetIndexOffset else 0
        // Clamps a single step past either end. With 5 items and the stored item at index 4, next
        // gives 5 == size and keeps showing the last item. Previous from index 0 gives -1 and
        // keeps the first.
        val nextItem = when {
            nextIndex < 0 -> items.first()
            nextIndex == items.size -> items.last()
            else -> items[nextIndex]
        }
        itemId = nextItem.id

        // Remember the last item shown
        manager.preferences.edit().putString("${widgetId}ItemId", itemId).apply()
        return nextItem
    }

    private fun buildProvenanceText(widgetSection: WidgetSection, context: Context): String {
        // Joins up to 4 distinct, non-blank author names, one per line. With a fifth name, the
        // "and more" string follows the fourth after a newline. An empty item list gives "".
        val flattenedItems = widgetSection.items
        if (flattenedItems.isNotEmpty()) {
            return flattenedItems
                .asSequence()
                .map { it.authorDisplayName }
                .filter { !it.isNullOrBlank() }
                .distinct()
                .joinToString(
                    "\n",
                    truncated = context.resources.getString(R.string.cover_stories_provenance_and_more),
                    limit = 4
                )
        }

        return ""
    }

    /**
     * Sorts the widget into a size bucket from its options bundle. Portrait reads the minimum
     * width and maximum height; landscape reads the maximum width and minimum height. Example: 440
     * x 500 is Large, 400 x 500 is Medium because Large needs both bounds, and 300 x 150 is Small.
     * A null bundle gives Medium with width and height left at -1.
     */
    private fun getWidgetSize(context: Context, widgetManager: AppWidgetManager, appWidgetId: Int): WidgetSizeInfo {
        val sizeInfo = widgetManager.getAppWidgetOptions(appWidgetId)

        var width = -1
        var height = -1
        val size: WidgetSize
        if (sizeInfo != null) {
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            width = sizeInfo.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            height = sizeInfo.getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            val manufacturer = Build.MANUFACTURER.lowercase(Locale.getDefault())
            val model = Build.MODEL.lowercase(Locale.getDefault())
            size = when {
                // Devices whose manufacturer is "sony" and whose model contains either string
                // always get Medium, whatever their size.
                manufacturer == "sony" && (model.contains("c660") || model.contains("c650")) ->
                    WidgetSize.Medium
                // Large is tested before Small, so only heights from 155 up to 479, or narrow
                // widgets of any larger height, fall to Medium. A missing key reads as 0 and lands
                // in Small.
                width >= 430 && height >= 480-> WidgetSize.Large
                height < 155 -> WidgetSize.Small
                else -> WidgetSize.Medium
            }
        } else {
            size = WidgetSize.Medium
        }

        return WidgetSizeInfo(size, width, height)
    }

    /**
     * Sets the pattern drawable and returns an empty Observable, which completes at once. This
     * lets it stand in for the image stream, and doFinally downstream still runs.
     */
    private fun setDefaultBackground(
        remoteViews: RemoteViews,
        imageViewRes: Int,
        drawableRes: Int,
    ): Observable<Bitmap> {
        remoteViews.setImageViewResource(imageViewRes, drawableRes)
        return Observable.empty()
    }

    /**
     * Hides the view when the text is null or blank, so the layout reserves no space for an empty
     * subtitle.
     */
    private fun setTextOrHide(views: RemoteViews, resId: Int, text: CharSequence?) {
        views.setTextViewText(resId, text)
        if (text?.isNotBlank() == true) {
            views.setViewVisibility(resId, View.VISIBLE)
        } else {
            views.setViewVisibility(resId, View.GONE)
        }
    }

    /**
     * Renders one widget for one action, in this order: sample or loading short-circuit, refresh
     * reset, item choice, tap intents, layout and text, then the background image. Every
     * RemoteViews update goes through the AppWidgetManager that was passed in.
     */
    private fun updateWidgetWithAction(
        context: Context,
        manager: AppWidgetManager,
        action: WidgetAction,
        appWidgetId: Int,
        widgetSection: WidgetSection,
    ) {
        with(FlipboardManager.instance) {
            // The login and first-launch test comes before the loading test, so such users see the
            // sample even for a loading broadcast.
            if (!currentUser.isLoggedIn || isFirstLaunch) {
                manager.updateAppWidget(appWidgetId, buildSampleViews(context, manager, appWidgetId))
                return
            } else if (action == ACTION_WIDGET_LOADING) {
                manager.updateAppWidget(appWidgetId, buildLoadingViews(context, manager, appWidgetId))
                return
            }
        }

        // Clearing the key before pickWidgetItem makes currentIndex -1, so the first item is
        // chosen.
        if (action == ACTION_WIDGET_REFRESH) {
            // Start again from the first item
            FlipboardWidgetManager.instance
                .preferences
                .edit()
                .putString("${appWidgetId}ItemId", "")
                .apply()
        }

        val currentWidgetIndexOffset = when (action) {
            ACTION_NEXT_ITEM -> 1
            ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }
        // With no items the widget is left as it is. For chevron presses by a logged-in user, the
        // section is also asked to refresh, so later taps may find items.
        val item = pickWidgetItem(widgetSection, appWidgetId, currentWidgetIndexOffset) ?: run {
            if (FlipboardManager.instance.currentUser.isLoggedIn &&
                (action == ACTION_NEXT_ITEM || action == ACTION_PREVIOUS_ITEM)
            ) {
                FeedUpdater.refreshSection(widgetSection.section, false, false)
            }
            return
        }
        val sizeInfo = getWidgetSize(context, manager, appWidgetId)

        val detailSectionLink = item.detailSectionLink
        // Storyboard items with a detail link go through the link router, and videos get a video
        // intent. Only the fallback detail intent carries the widget id, size and tap-type extras.
        val intent = if (item.isStoryboardSection && detailSectionLink != null) {
            val navigator = LinkRouter.factory.fromFeedLink(detailSectionLink)
            navigator.buildIntentForLink(
                context,
                "widget",
                widgetSection.section.sectionId,
                item.id
            )
        } else if (item.isVideo) {
            createVideoIntent(
                context,
                widgetSection.section.sectionId,
                item.moreStoriesSectionLink?.remoteid?.takeIf { !widgetSection.section.settings.videoIcon },
                item.id,
                item,
                item.videoUrl,
                "widget",
                logUsage = true,
                singleTop = false
            )
        } else {
            // Opens the item's detail view.
            IntentLauncher.getDetailIntent(context, item.id, widgetSection.section.sectionId, "widget").apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
                putExtra("extra_opened_from_widget", true)
                putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, sizeInfo.size.value)
                putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "main")
            }
        }

        val logoIntent = LaunchActivity.createIntentForSection(context, "widget").apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            putExtra("launch_from", "widget")
            putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, sizeInfo.size.value)
            putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        }

        // Targets this concrete subclass, so the chevron broadcast returns to the same provider's
        // onReceive with the action key and the widget id.
        val chevronPreviousIntent = Intent(context, this@StoryWidgetProvider.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            setAction(ACTION_PREVIOUS_ITEM.keyValue)
        }

        val chevronNextIntent = Intent(context, this@StoryWidgetProvider.javaClass).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            setAction(ACTION_NEXT_ITEM.keyValue)
        }

        // Medium is covered by the else branch.
        val layoutRes = when (sizeInfo.size) {
            WidgetSize.Small -> R.layout.appwidget_small
            WidgetSize.Large -> R.layout.appwidget_large
            else -> R.layout.appwidget_medium
        }
        val views = RemoteViews(context.packageName, layoutRes)

        views.setOnClickPendingIntent(
            R.id.widget,
            PendingIntent.getActivity(context, 0, intent, withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        )
        views.setOnClickPendingIntent(
            R.id.widget_logo,
            PendingIntent.getActivity(context, 0, logoIntent, withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false))
        )
        // Using the widget id as the request code, with distinct actions for previous and next,
        // keeps one PendingIntent per widget and direction. This stops FLAG_UPDATE_CURRENT from
        // overwriting another widget's ids.
        views.setOnClickPendingIntent(
            R.id.widget_chevron_previous,
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                chevronPreviousIntent,
                withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
            )
        )
        views.setOnClickPendingIntent(
            R.id.widget_chevron_next,
            PendingIntent.getBroadcast(
                context,
                appWidgetId,
                chevronNextIntent,
                withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
            )
        )
        views.setTextViewText(R.id.widget_title, item.title ?: "")
        val attributionText = SectionTextHelper.getAttributionText(
            context,
            widgetSection.section,
            item,
            0,
            true,
            true,
            false
        )
        // Hides the subtitle when the attribution text comes back blank.
        setTextOrHide(views, R.id.widget_subtitle, attributionText)

        // Height scaling runs only for a real height. The title grows only in Medium and Large,
        // from 17dip: for height 390, (390 - 170) / 55 = 4, giving 21dip.
        if (sizeInfo.height > 0) {
            if (sizeInfo.size == WidgetSize.Medium || sizeInfo.size == WidgetSize.Large) {
                val actualGrowingRange = (sizeInfo.height - 170) / 55
                views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_DIP, 17f + actualGrowingRange)
            }

            // Below 95 the subtitle is hidden even when setTextOrHide made it visible.
            val subtitleMinimumActualHeight = 95
            if (sizeInfo.height < subtitleMinimumActualHeight) {
                views.setViewVisibility(R.id.widget_subtitle, View.GONE)
            }
        }

        // Only the large layout shows the author list.
        if (sizeInfo.size == WidgetSize.Large) {
            views.setTextViewText(R.id.widget_plus_list, buildProvenanceText(widgetSection, context))
        }

        // The pattern and spinner are set before any image request, so the first push already
        // shows a placeholder.
        views.setImageViewResource(R.id.widget_background_image, R.drawable.background_pattern)
        views.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE)

        // The image path is taken only when an image exists and reports a valid URL. Otherwise the
        // default background's empty stream is used, and the views are pushed once, in doFinally.
        val imageObservable = item.availableImage?.takeIf { it.hasValidUrl() }?.let { largestImage ->
            val screenWidth = screenWidth()
            val screenHeight = screenHeight()
            // Unlike getWidgetSize, orientation here comes from the device type and screen
            // dimensions, so non-tablets always count as portrait.
            val isPortrait =
                FlipboardManager.instance.isNotTablet || FlipboardManager.instance.isTablet && screenWidth < screenHeight
            val minWidthName = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            val maxWidthName = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            // Both option values go through px before they are compared with the screen sizes. In
            // portrait, minWidth holds the minimum width and maxWidth the maximum height.
            val minWidth = manager.getAppWidgetOptions(appWidgetId).getInt(minWidthName).px(context)
            val maxWidth = manager.getAppWidgetOptions(appWidgetId).getInt(maxWidthName).px(context)

            // The decode target starts at two-thirds of the screen, for example 720 x 1600 on a
            // 1080 x 2400 portrait screen. A positive widget dimension replaces it only when it is
            // not larger: 600 makes the target width 600, while 900 keeps 720.
            var targetWidth = if (isPortrait) screenWidth.times(2) / 3 else screenHeight.times(2) / 3
            var targetHeight = if (isPortrait) screenHeight.times(2) / 3 else screenWidth.times(2) / 3

            if (minWidth > 0 && minWidth <= targetWidth) {
                targetWidth = minWidth
            }
            if (maxWidth > 0 && maxWidth <= targetHeight) {
                targetHeight = maxWidth
            }

            val singleImageRequest = ImageLoader.with(context).load(largestImage)
            // Show the widget right away while the image is loading
            manager.updateAppWidget(appWidgetId, views)
            // A loaded bitmap replaces the pattern. On error the stream switches to the empty
            // default, so it completes and doFinally still runs.
            singleImageRequest.fetch(targetWidth, targetHeight)
                .doOnNext { bitmap -> views.setImageViewBitmap(R.id.widget_background_image, bitmap) }
                .onErrorResumeNext(
                    Function<Throwable, ObservableSource<out Bitmap>> { _ ->
                        setDefaultBackground(views, R.id.widget_background_image, R.drawable.background_pattern)
                    }
                )
        } ?: setDefaultBackground(views, R.id.widget_background_image, R.drawable.background_pattern)

        // Both paths end here: doFinally hides the spinner and pushes the final views.
        imageObservable
            .doOnError { }
            .doFinally {
                views.setViewVisibility(R.id.widget_progress_bar, View.GONE)
                manager.updateAppWidget(appWidgetId, views)
            }
            .subscribe(WidgetDisposableObserver())
    }

    /**
     * The section loads on an IO thread, and rendering happens on the main thread. Because the
     * update runs in doOnSuccess, a failed load leaves the widget as it was.
     */
    @SuppressLint("CheckResult")
    private fun loadSectionAndUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        action: WidgetAction,
        appWidgetId: Int,
    ) {
        Single.wrap(FlipboardWidgetManager.instance.loadSection(context, appWidgetId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { flipboardWidgetSection ->
                updateWidgetWithAction(context, appWidgetManager, action, appWidgetId, flipboardWidgetSection)
            }
            .subscribe(WidgetSectionObserver())
    }

    /**
     * Any change to the options re-renders the widget, so its size bucket and layout are
     * recomputed.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Removes both per-widget preference keys for each deleted id, then drops the ids from the
     * widget manager.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        FlipboardWidgetManager.instance.logger.d { "onDeleted" }
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            FlipboardWidgetManager.instance.run {
                preferences.edit().remove("${appWidgetId}Section").apply()
                preferences.edit().remove("${appWidgetId}ItemId").apply()
            }
        }

        FlipboardWidgetManager.instance.removeWidgets(appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        FlipboardWidgetManager.instance.logger.d { "onDisabled" }
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context?) {
        FlipboardWidgetManager.instance.logger.d { "onEnabled" }
        super.onEnabled(context)
        // Starts the widget manager when the provider becomes enabled.
        FlipboardWidgetManager.instance.start()
    }

    /**
     * A null context or intent is only reported. Actions outside WidgetAction, including system
     * widget broadcasts, map to the default action and go to the superclass, which dispatches
     * onUpdate, onDeleted and the rest; its exceptions are logged. Custom actions load and render
     * each id in EXTRA_APPWIDGET_IDS.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when {
            context == null || intent == null -> {
                CrashlyticsLogger.reportError(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
            }
            intent.resolveActivity(context.packageManager) == null -> {
                return
            }
            else -> {
                FlipboardWidgetManager.instance.logger.d { "onReceived, $intent" }

                val action: WidgetAction = when (intent.action) {
                    ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
                    ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
                    ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
                    ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
                    else -> WidgetAction.ACTION_WIDGET_DEFAULT
                }

                when (action) {
                    WidgetAction.ACTION_WIDGET_DEFAULT -> {
                        FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: " + (intent.action ?: ""))
                        try {
                            super.onReceive(context, intent)
                        } catch (e: Exception) {
                            CrashlyticsLogger.logException(e)
                        }
                    }
                    else -> {
                        // getInstance is guarded because a NullPointerException is caught. A null
                        // manager skips the updates, but the settings check below still runs.
                        val widgetManager: AppWidgetManager? = try {
                            AppWidgetManager.getInstance(context)
                        } catch (e: NullPointerException) {
                            CrashlyticsLogger.logException(IllegalArgumentException("AppWidgetManager maybe null", e))
                            null
                        }
                        if (widgetManager != null) {
                            val appWidgetIds = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                            if (appWidgetIds != null) {
                                for (appWidgetId in appWidgetIds) {
                                    loadSectionAndUpdate(context, widgetManager, action, appWidgetId)
                                }
                            }
                        }
                        // if widget is not ready yet, open settings by tabbing widget
                        if ((action == ACTION_PREVIOUS_ITEM || action == ACTION_NEXT_ITEM) &&
                            !FlipboardWidgetManager.instance.preferences.contains("pref_key_widget_update_interval_millis")) {
                            // Runs whether or not any widget ids were present, and after their
                            // loads have been started.
                            FLPreferenceActivity.launchTargetScreen(context, FLPreferenceActivity.TargetScreen.Widget)
                        }
                    }
                }
            }
        }
    }

    /**
     * Renders every id with the default action, so the offset is 0 and the remembered item is
     * shown again.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (appWidgetId in ids) {
            loadSectionAndUpdate(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, appWidgetId)
        }
    }

    /**
     * Width and height stay -1 when the options bundle is missing. Outside this class only size
     * and height are read.
     */
    private class WidgetSizeInfo(val size: WidgetSize, private val width: Int, val height: Int)

    /**
     * value is the string sent as EXTRA_WIDGET_TYPE.
     */
    private enum class WidgetSize(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large")
    }

    /**
     * keyValue is set as the Intent action for the chevrons and matched in onReceive. This class
     * never sets ACTION_WIDGET_DEFAULT on an intent; it marks onUpdate calls and unrecognised
     * actions.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default")
    }
}
