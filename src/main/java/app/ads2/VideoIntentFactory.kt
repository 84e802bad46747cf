package app.ads2

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.net.toUri
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

object VideoIntentFactory {

    /**
     * Creates the appropriate intent for video playback based on the video source.
     * Handles YouTube, native and web video playback.
     *
     * @param context The context to create the intent with
     * @param originSectionId The section ID for context
     * @param moreVideosSectionId The section ID to fetch more videos from
     * @param feedItemId The feed item ID
     * @param videoItem The item containing video metadata
     * @param videoUrl The video URL to play
     * @param navFrom The navigation origin
     * @param logUsage Whether to log this usage
     * @param singleTop Whether this is a single-top activity
     * @param startMethod How the playback was started
     * @return The appropriate intent or null if none can be created
     */
    @JvmStatic
    fun createVideoIntent(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        videoItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        singleTop: Boolean,
        startMethod: String? = null,
    ): Intent? {
        if (videoUrl == null) return null

        val videoSource = VideoSourceResolver.resolveSource(videoUrl, videoItem?.mimeType, videoItem?.service, videoItem?.h264URL)

        return when (videoSource) {
            VideoSourceResolver.VideoSourceType.YOUTUBE_API -> {
                val uri = videoUrl.toUri()
                uri.getQueryParameter("v")?.let { videoId ->
                    Intent(context, YouTubePlayerActivity::class.java).apply {
                        putExtra("youtube_video_id", videoId)
                        putExtra("extra_section_id", originSectionId)
                        videoItem?.let { putExtra("extra_item_id", it.idString) }
                        putExtra("flipboard_nav_from", navFrom)
                        putExtra("log_usage", logUsage)
                        videoItem?.takeIf { it.preselected }?.let {
                            putExtra(
                                "launched_by_flipboard_activity",
                                (context as? FlipboardActivity)?.launchedByFlipboard ?: false
                            )
                        }
                        VideoLogHolder.log.log("starting youtube player activity")
                    }
                }
            }
            VideoSourceResolver.VideoSourceType.YOUTUBE_APP -> {
                val uri = videoUrl.toUri()
                uri.getQueryParameter("v")?.let { videoId ->
                    try {
                        Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId"))
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                }
            }

            VideoSourceResolver.VideoSourceType.YOUTUBE_WEBVIEW,
            VideoSourceResolver.VideoSourceType.WEBVIEW -> {
                Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
            }

            VideoSourceResolver.VideoSourceType.NATIVE -> {
                TvVideoActivity.createIntent(
                    context,
                    videoUrl,
                    if (videoItem != null) videoItem.mimeType else null,
                    navFrom,
                    originSectionId,
                    moreVideosSectionId,
                    feedItemId,
                    singleTop,
                    startMethod,
                )
            }

            VideoSourceResolver.VideoSourceType.INVALID -> {
                CrashlyticsLogger.logException(IllegalArgumentException("Invalid video URL"), "URL: $videoUrl")
                null
            }

            else -> null
        }
    }

    /**
     * Launches the video activity or external app for the given video, or shows an error
     * message if no intent can be created.
     *
     * @param context The context to launch from
     * @param originSectionId The section ID for context
     * @param moreVideosSectionId The section ID to fetch more videos from
     * @param feedItemId The feed item ID
     * @param coverItem The item containing video metadata
     * @param videoUrl The video URL to play
     * @param navFrom The navigation origin
     * @param logUsage Whether to log this usage
     * @param isSingleTop Whether this is a single-top activity
     * @param startMethod How the playback was started
     */
    @JvmStatic
    fun launchVideo(
        context: Context,
        originSectionId: String?,
        moreVideosSectionId: String?,
        feedItemId: String?,
        coverItem: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        isSingleTop: Boolean,
        startMethod: String? = null,
    ) {
        val intent = createVideoIntent(
            context,
            originSectionId,
            moreVideosSectionId,
            feedItemId,
            coverItem,
            videoUrl,
            navFrom,
            logUsage,
            isSingleTop,
            startMethod,
        )

        if (intent != null) {
            context.startActivity(intent)
        } else {
            AndroidUtils.showShortToastRes(context, R.string.something_wrong_error_message)
        }
    }

    /**
     * Launches the video activity for an ad video.
     *
     * @param context The context to launch from
     * @param videoInfo The video info for the ad
     * @param section The current section for context
     */
    @JvmStatic
    fun launchAdVideo(
        context: Context,
        videoInfo: Ad.VideoInfo,
        section: Section?,
    ) {
        val intent = Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", videoInfo.url)
            putExtra("impressionValues", videoInfo.metric_values)
            putExtra("extra_is_portrait", videoInfo.vertical)
            section?.let {
                putExtra("extra_section_id", it.remoteId)
            }
        }
        context.startActivity(intent)
    }

    /**
     * Launches the video activity for result for video ads.
     *
     * @param activity The hosting activity
     * @param view The view for the scale animation
     * @param item The feed item
     * @param videoUrl The video URL to play
     * @param metricValues The metric values for tracking
     * @param isPortrait Whether the video is portrait
     * @param vastSeekTo The VAST seek position
     * @param firedQuartileMetrics The quartile metrics array
     * @param section The current section for context
     * @param onResult Callback with the result intent
     */
    fun launchVideoForResult(
        activity: FlipboardActivity,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        metricValues: AdMetricValues?,
        isPortrait: Boolean,
        vastSeekTo: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent?) -> Unit,
    ) {
        item?.let { FeedItemCache.putItemForSection(section, it) }
        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", metricValues)
            putExtra("vast_seek_to", vastSeekTo)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isPortrait)
            putExtra("feed_item_id", item?.id)
            section?.let {
                putExtra("extra_section_id", it.remoteId)
            }
        }

        activity.startActivityWithCallbackAndOptions(
            intent,
            101,
            { requestCode: Int, resultCode: Int, data: Intent? -> onResult(data) },
            ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        )
    }
}
