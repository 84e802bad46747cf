/*
 * Plays one video full screen, reading its URL, section, feed item, ad data and resume position
 * from the launching intent. It wires a custom video view to a controller overlay, an optional ad
 * label and a busy spinner. Playback is kicked off from onResume through playVideo and starts for
 * real in onPrepared. Progress, pause, rewind, completion and collapse callbacks feed ad metrics,
 * VAST tracking events and an optional verification session. The fired-impression flags and the
 * player position travel in and out through intent extras, so a caller can carry them across
 * launches, and an orientation listener works with the fullscreen controls to switch between
 * forced and sensor-driven rotation.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ads.NativeVideoAdSession;
import app.ads.VastKt;
import app.ads2.VideoIntentFactory;
import app.usage.UsageEventFactory;
import app.util.ColorUtils;
import app.util2.AndroidUtils;
import ads.AdHelper;
import io.reactivex.rxjava3.functions.Consumer;
import rx.LifecycleUtil;
import flipboard.core.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLTextView;
import flipboard.gui.WatchTimeVideoView;
import flipboard.gui.MediaControllerView;
import flipboard.gui.section.SectionTimeSpent;
import flipboard.gui.section.SectionTracker;
import flipboard.history.ViewHistoryHelper;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.Vast;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.service.FeedAdManager;
import flipboard.service.FeedItemValidator;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;

/**
 * Video playback screen
 */
public class VideoActivity extends FlipboardActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final FlipLog log = FlipLog.getLog("video");

    /**
     * Set from the intent; gates the item-view usage events and view-history inserts on create, on
     * a new intent and in reportWatchTime.
     */
    private boolean logUsage;
    private String navFrom;

    private String articleUrl;
    WatchTimeVideoView videoPlayer;
    private FeedItem feedItem;

    private String sectionId;
    private Section section;
    private String videoUrl;
    private String videoType;
    /**
     * Guards reportPlaybackUsage so at most one playback event is sent per preparation; onPrepared
     * resets it to false.
     */
    private boolean usageReported;
    /**
     * Wall-clock millis set in onPrepared; reportPlaybackUsage subtracts it from the current time
     * to get time spent.
     */
    private long startTime;
    private boolean isPortraitVideo;
    /**
     * Millisecond position that the next playVideo seeks to, with -1 meaning none. It is filled
     * from the intent, from onSaveInstanceState and when the call-to-action is tapped.
     */
    private int resumePosition;

    /**
     * True once playVideo has set a URI without throwing; onResume finishes the activity if a
     * later resume finds it still false.
     */
    private boolean playbackStarted;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private boolean firstResume = true;
    /**
     * Gates the timed ad metric in finish, so watch time is only reported for a player that
     * reached onPrepared.
     */
    private boolean prepared = false;
    private int videoWidth;
    private int videoHeight;

    /**
     * Five flags handed to AdHelper.trackPlaybackPosition on every progress tick and on
     * completion. readIntent replaces the array with the caller's when present, and finish returns
     * it in the result.
     */
    private boolean[] firedImpressions = new boolean[5];
    private Vast vast = null;
    private Ad ad = null;
    /**
     * Starts at -1 while no value is known. It becomes 100 on completion, 0 on error, or is
     * computed from the position in reportPlaybackUsage. playVideo shows the busy view only while
     * it is -1, and finish reports completion only when it is 100.
     */
    private int playbackPercent = -1;
    private int duration = 0;

    MediaControllerView videoControls;
    private FLBusyView busyView;
    private View vastLabel;

    private AdMetricValues adMetricValues;

    private boolean openedFromBriefing = false;
    /**
     * True after completion or after a seek to exactly the duration; the controller then reports
     * the full duration as the current position.
     */
    private boolean completed = false;
    private NativeVideoAdSession verificationSession = null;
    /**
     * One-shot flags set by the fullscreen controls. The orientation listener clears one of them,
     * instead of giving rotation back to the user, the first time the device reaches the matching
     * angle.
     */
    private boolean landscapeLocked = false;
    private boolean portraitLocked = false;
    private OrientationEventListener orientationListener;

    @Override
    public String getScreenName() {
        return "video";
    }

    /**
     * Reports ad watch time only after preparation, posts the section time spent, and packs the
     * current position, completion flag and fired impressions into the result. It releases the
     * verification session before closing with a fade-out.
     */
    @Override
    public void finish() {
        if (prepared && adMetricValues != null) {
            long totalWatchedTime = videoPlayer.getTotalWatchedTime();
            FeedAdManager.logTimedAdMetric(adMetricValues.getPlayback_duration(), totalWatchedTime,null, false, null, openedFromBriefing);
        }
        Intent data = new Intent();
        // Accumulated active millis plus the current stretch since resume; e.g. an activeTime of
        // 40000 and a resume 5000 ms ago give 45000, while a resumeTime of 0 or below adds
        // nothing.
        long timeSpent = activeTime + ((resumeTime > 0) ? (System.currentTimeMillis() - resumeTime) : 0);
        if (section != null) {
            SectionTracker.sharedCache.post(new SectionTimeSpent(section.getRemoteId(), timeSpent));
        }
        if (videoPlayer != null) {
            data.putExtra("vast_seek_to", videoPlayer.getCurrentPosition());
            data.putExtra("result_data_playback_completed", playbackPercent == 100);
        }
        if (verificationSession != null) {
            verificationSession.release();
        }
        verificationSession = null;
        data.putExtra("video_fired_imp", firedImpressions);
        setResult(3, data);
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * Used on error and on ad completion: it sends the playback usage event before finishing.
     * onBackPressed sends that event separately.
     */
    private void dismiss() {
        log.debug("VideoActivity dismiss");
        reportPlaybackUsage();
        finish();
    }

    /**
     * Derives orientation from the default display's current size rather than from the
     * configuration. A 1080x1920 screen gives portrait, 1920x1080 gives landscape, and equal sides
     * give the square constant.
     */
    private int computeScreenOrientation() {
        // compute the screen orientation
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int orientation;
        if (screenSize.x == screenSize.y) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (screenSize.x < screenSize.y) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Loads all per-video state from an intent. It is called from onCreate and again from
     * onNewIntent, so every field it assigns is overwritten for the new video. Missing extras fall
     * back to null, false, -1 or a fresh five-element array.
     */
    private void readIntent(Intent intent) {
        videoUrl = intent.getStringExtra("video_url");
        videoType = intent.getStringExtra("video_type");
        isPortraitVideo = intent.getBooleanExtra("extra_is_portrait", false);
        resumePosition = intent.getIntExtra("vast_resume_position", -1);
        sectionId = intent.getStringExtra("extra_section_id");
        // Defaults to the current value, so an intent without this extra keeps the earlier
        // setting.
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing);

        // An unknown section id gets a bare Section, which is added to the current user so that
        // later lookups and time tracking have an object to use.
        if (sectionId != null) {
            section = FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(sectionId);
            if (section == null) {
                section = new Section(sectionId, null, null, null, null, false);
                flipboardManager.getCurrentUser().addSection(section);
            }
        }

        if (videoUrl == null) {
            log.error("No URL given");
            finish();
        }
        String feedItemId = intent.getStringExtra("feed_item_id");
        // The item is looked up only when both an item id and a section exist, and the result of
        // FeedItemValidator.resolveActivityItem replaces it.
        if (feedItemId != null && section != null) {
            feedItem = section.findItemInAll(feedItemId);
            feedItem = FeedItemValidator.resolveActivityItem(feedItem);
        }

        if (feedItem != null) {
            vast = feedItem.getVAST();
            ad = feedItem.getFlintAd();
        }
        adMetricValues = (AdMetricValues) intent.getSerializableExtra("impressionValues");

        // Restores the flags already fired by an earlier launch; a missing extra gives five false
        // flags.
        firedImpressions = intent.getBooleanArrayExtra("video_fired_imp");
        if (firedImpressions == null) {
            firedImpressions = new boolean[5];
        }

        articleUrl = intent.getStringExtra("article_url");
        navFrom = intent.getStringExtra("flipboard_nav_from");
        logUsage = intent.getBooleanExtra("log_usage", false);
    }

    /**
     * Sets the given uri on the video player and requests audio focus.
     */
    private void playVideo(Uri videoUri) {
        // only show the busy view if we haven't begun playback
        if (playbackPercent == -1) {
            busyView.setVisibility(View.VISIBLE);
        }

        try {
            videoPlayer.setVideoURI(videoUri);

            // A resumePosition of 0 or more wins. Otherwise the intent position is used only when
            // above zero; e.g. a resumePosition of -1 and a vast_seek_to of 15000 seek to 15000
            // ms.
            int seekTo = -1;
            Intent i = getIntent();
            if (i != null) {
                seekTo = i.getIntExtra("vast_seek_to", -1);
            }
            if (resumePosition >= 0) {
                videoPlayer.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoPlayer.seekTo(seekTo);
            }

            // A verification session is built only for ads that carry vendor verification scripts,
            // and any previous session is released first so only one stays live.
            if (ad != null && ad.vendor_verification_scripts != null) {
                if (verificationSession != null) {
                    verificationSession.release();
                }
                verificationSession = NativeVideoAdSession.Companion.create(getContentContainer(), this, ad.vendor_verification_scripts);
                if (vast != null) {
                    // For VAST ads the session is initialized once buffering reports 100 percent
                    // or more.
                    videoPlayer.setBufferingUpdateCallback(new WatchTimeVideoView.OnBufferingListener() {
                        @Override
                        public void onBuffering(int percent) {
                            if (percent >= 100) {
                                if (verificationSession != null) {
                                    verificationSession.initialize(true);
                                }
                            }
                        }
                    });
                }
                verificationSession.start();
            }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // The listener ignores focus changes; it is kept in a field so the same object can
                // be passed to abandonAudioFocus in onPause and onCompletion.
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        // nothing
                    }
                };

                audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Reached only if nothing above threw; the catch logs the exception and leaves this
            // flag unchanged.
            playbackStarted = true;
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * The ad label shows only in portrait; in landscape or square it is set to GONE so it takes no
     * layout space.
     */
    private void updateVastLabelVisibility(int screenOrientation) {
        if (vastLabel != null) {
            if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                vastLabel.setVisibility(View.VISIBLE);
            } else {
                vastLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Logs timing diagnostics and, when usage logging is on and an item is set, submits an
     * item-viewed event with the player's total watched time. It runs on destroy and before a new
     * intent replaces the item.
     */
    private void reportWatchTime() {
        log.debug("VideoActivity item view duration (not video play duration) including inactive time: %s seconds", videoPlayer.getTotalWatchedTime());
        log.debug("VideoActivity activeTime: %s seconds", (activeTime / 1000.0));
        log.debug("VideoActivity: now-lastActivityTime (sec): %s ", ((System.currentTimeMillis() - resumeTime) / 1000.0));
        if (logUsage && feedItem != null) {
            UsageEventFactory.submitItemViewed(feedItem, section, false, 1, 1, videoPlayer.getTotalWatchedTime(), null, null, false, -1, false);
        }
    }

    /**
     * Builds the layout in code. The video view fills and centers in the root, the controller
     * overlay is aligned to the video view, VAST items get an ad label below it, and a
     * white-tinted busy spinner is centered on top.
     */
    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        log.debug("VideoActivity onCreate");
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        touchEnabled = false;

        // handle intent stuff here
        Intent intent = getIntent();
        // Without an intent the method returns before any view is built.
        if (intent == null) {
            return;
        }

        readIntent(intent);

        if (logUsage && feedItem != null) {
            UsageEventFactory.submitViewItem(feedItem, section, navFrom, null, null, -1, false);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }
        setContentView(R.layout.video_landscape);
        RelativeLayout rl = findViewById(R.id.video_landscape_layout);
        //noinspection deprecation
        rl.setBackgroundColor(AndroidUtils.getColorById(this, R.color.true_black));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Taps toggle the overlay only while the activity is resumed and not finishing. Progress
        // ticks forward the percent to ad tracking together with the VAST tracking events and the
        // shared firedImpressions array.
        videoPlayer = new WatchTimeVideoView(this, new WatchTimeVideoView.OnVideoTouchListener() {
            @Override
            public void onTap() {
                if (resumed && !isFinishing()) {
                    if (videoControls.isShowing()) {
                        videoControls.hide();
                    } else {
                        videoControls.show();
                    }
                }
            }
        }, new WatchTimeVideoView.OnProgressListener() {
            @Override
            public void onProgress(int progressPercent) {
                AdHelper.trackPlaybackPosition(feedItem, progressPercent, adMetricValues, verificationSession, videoPlayer.getDuration(), VideoActivity.this, VastKt.trackingEvents(vast), firedImpressions, true, openedFromBriefing);
            }
        });

        rl.addView(videoPlayer, params);
        videoPlayer.setOnCompletionListener(this);
        videoPlayer.setOnErrorListener(this);
        videoPlayer.setOnPreparedListener(this);
        videoPlayer.setOnClickListener(this);
        // A generated id is needed because the overlay and the ad label are positioned by rules
        // relative to this view.
        videoPlayer.setId(View.generateViewId());
        // Adapter that the overlay calls for transport, playlist and fullscreen actions. It maps
        // each action onto the video view, the verification session, ad metrics or section
        // navigation.
        MediaControllerView.MediaPlayerController controller = new MediaControllerView.MediaPlayerController() {

            @Override
            public void start() {
                // Restarting clears completed, so getCurrentPosition returns the live player
                // position again.
                completed = false;
                videoPlayer.start();
                if (verificationSession != null) {
                    verificationSession.resume();
                }
                if (adMetricValues != null) {
                    FeedAdManager.logAdMetricFlag(adMetricValues.getResume(), ad, true, openedFromBriefing);
                }
            }

            @Override
            public void pause() {
                videoPlayer.pause();
                if (verificationSession != null) {
                    verificationSession.pause();
                }
                AdHelper.trackPause(adMetricValues, ad, VastKt.trackingEvents(vast), openedFromBriefing);
            }

            @Override
            public int getDuration() {
                return videoPlayer.getDuration();
            }

            @Override
            public int getCurrentPosition() {
                // After completion the full duration is returned instead of the player's position.
                return completed ? videoPlayer.getDuration() : videoPlayer.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos) {
                // A seek to exactly the duration counts as completion, e.g. pos 120000 on a 120000
                // ms video; any other position clears the flag.
                completed = pos == videoPlayer.getDuration();
                videoPlayer.seekTo(pos);
            }

            @Override
            public boolean isPlaying() {
                return videoPlayer.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                return videoPlayer.getBufferPercentage();
            }

            @Override
            public boolean hasPlaylist() {
                // A playlist is offered only for video items in a section whose metadata has the
                // video icon flag set.
                return feedItem != null && feedItem.isVideo() && section != null && section.getMeta().getVideoIcon();
            }

            @Override
            public void next() {
                if (section != null && feedItem != null) {
                    FeedItem next = section.findNextItemOfType(feedItem, "video");
                    if (next != null) {
                        // Launches the video screen for the next video item in the section;
                        // hasNext reports true only when that item also has a video URL.
                        VideoIntentFactory.launchVideo(VideoActivity.this, sectionId, null, next.getIdString(), next, next.getVideoUrl(), navFrom, true, true, null);
                    }
                }
            }

            @Override
            public boolean hasNext() {
                boolean hasNext = false;
                if (section != null && feedItem != null) {
                    FeedItem next = section.findNextItemOfType(feedItem, "video");
                    if (next != null) {
                        hasNext = next.getVideoUrl() != null;
                    }
                }
                return hasNext;
            }

            @Override
            public void previous() {
                if (section != null && feedItem != null) {
                    FeedItem previous = section.findPreviousItemOfType(feedItem, "video");
                    if (previous != null) {
                        VideoIntentFactory.launchVideo(VideoActivity.this, sectionId, null, previous.getIdString(), previous, previous.getVideoUrl(), navFrom, true, true, null);
                    }
                }
            }

            @Override
            public boolean hasPrevious() {
                boolean hasPrevious = false;
                if (section != null && feedItem != null) {
                    FeedItem previous = section.findPreviousItemOfType(feedItem, "video");
                    if (previous != null) {
                        hasPrevious = previous.getVideoUrl() != null;
                    }
                }
                return hasPrevious;
            }

            @Override
            public void enterFullscreen() {
                // A portrait video goes fullscreen by forcing sensor portrait and a landscape
                // video by forcing sensor landscape. The flag set alongside keeps the orientation
                // listener from releasing that lock until the device is turned to match.
                if (isPortraitVideo) {
                    landscapeLocked = true;
                    portraitLocked = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    landscapeLocked = false;
                    portraitLocked = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            @Override
            public void exitFullscreen() {
                // Leaving fullscreen always forces portrait, with the same flag handling as
                // entering fullscreen for a portrait video.
                landscapeLocked = true;
                portraitLocked = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            @Override
            public boolean isFullscreen() {
                // Fullscreen means the screen currently matches the video's own orientation, e.g.
                // a landscape video on a 1920x1080 screen.
                int orientation = computeScreenOrientation();
                if (isPortraitVideo) {
                    return orientation == Configuration.ORIENTATION_PORTRAIT;
                } else {
                    return orientation == Configuration.ORIENTATION_LANDSCAPE;
                }
            }

            @Override
            public FeedItem getNextItem() {
                FeedItem nextItem = null;
                if (section != null && feedItem != null) {
                    nextItem = section.findNextItemOfType(feedItem, "video");
                }
                return nextItem;
            }

            @Override
            public void onScrubBackward() {
                AdHelper.trackRewind(adMetricValues, ad, openedFromBriefing);
            }
        };
        // Listeners are set up after construction, once the controller is attached.
        videoControls = new MediaControllerView(VideoActivity.this, controller);
        videoControls.setupListeners();
        RelativeLayout.LayoutParams videoControlsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Aligning all four edges to the video view makes the overlay cover exactly the video's
        // bounds.
        videoControlsParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoPlayer.getId());
        videoControlsParams.addRule(RelativeLayout.ALIGN_TOP, videoPlayer.getId());
        videoControlsParams.addRule(RelativeLayout.ALIGN_START, videoPlayer.getId());
        videoControlsParams.addRule(RelativeLayout.ALIGN_END, videoPlayer.getId());
        rl.addView(videoControls, videoControlsParams);

        // The label is inflated without a parent and then added below the video. It starts
        // INVISIBLE, and updateVastLabelVisibility shows or removes it once a size or orientation
        // is known.
        if (feedItem != null && feedItem.isVast()) {
            vastLabel = getLayoutInflater().inflate(R.layout.vast_label, null);
            vastLabel.setVisibility(View.INVISIBLE);

            FLTextView callToActionText = vastLabel.findViewById(R.id.vast_call_to_action);
            FLTextView videoLabel = vastLabel.findViewById(R.id.vast_video_label);
            TextView videoCaption = vastLabel.findViewById(R.id.vast_video_caption);
            RelativeLayout.LayoutParams vastLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            //noinspection ConstantConditions
            String label = (feedItem.getReason() == null) ? "" : feedItem.getReason().getText();
            // A missing reason or empty text hides the label but keeps its space, because
            // INVISIBLE is used rather than GONE.
            if (TextUtils.isEmpty(label)) {
                videoLabel.setVisibility(View.INVISIBLE);
            } else {
                videoLabel.setText(label);
            }
            AndroidUtils.setTextOrHide(videoCaption, feedItem.getCaption());
            String callToAction = feedItem.getCta_text();
            if (TextUtils.isEmpty(callToAction)) {
                callToActionText.setVisibility(View.INVISIBLE);
            } else {
                callToActionText.setText(callToAction);
                callToActionText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ad != null) {
                            // The position is saved first, so the playVideo that runs on the next
                            // resume seeks back to it after the ad link is opened.
                            resumePosition = videoPlayer.getCurrentPosition();
                            FeedAdManager.logAdClick(VastKt.clickTrackingUrls(vast), ad);
                            FeedAdManager.openAdLink(VideoActivity.this, section, ad, VastKt.clickThroughUrl(vast));
                        }
                    }
                });
            }
            vastLabelParams.addRule(RelativeLayout.BELOW, videoPlayer.getId());
            rl.addView(vastLabel, vastLabelParams);
        }
        busyView = new FLBusyView(this);
        int dimen = getResources().getDimensionPixelSize(R.dimen.video_player_loading_view_size);
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(dimen, dimen);
        rlLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        Drawable busy = busyView.getIndeterminateDrawable();
        busy.setColorFilter(ColorUtils.getTintFilter(Color.WHITE));
        rl.addView(busyView, rlLayoutParams);

        // Acts only when system auto-rotate is on and the requested orientation is not already the
        // user setting. Readings within 5 degrees of 0 or 180 count as portrait and within 5
        // degrees of 90 or 270 count as landscape, so 3 or 178 is portrait, 88 is landscape and 45
        // does nothing. A forced orientation holds until the device reaches it: the first matching
        // reading clears the flag, and a later one gives rotation back with
        // SCREEN_ORIENTATION_USER.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                    // sensor based switching is turned on
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        if (Math.abs(orientation) < 5 || Math.abs(orientation - 180) < 5) {
                            if (landscapeLocked) {
                                landscapeLocked = false;
                            } else {
                                if (!portraitLocked) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        } else if (Math.abs(orientation - 90) < 5 || Math.abs(orientation - 270) < 5) {
                            if (portraitLocked) {
                                portraitLocked = false;
                            } else {
                                if (!landscapeLocked) {
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                                }
                            }
                        }
                    }
                }
            }
        };
        orientationListener.enable();
    }

    @Override
    public void onDestroy() {
        // Hides the overlay before teardown, then submits the watch-time event and stops sensor
        // callbacks.
        if (videoControls != null && videoControls.isShowing()) {
            videoControls.hide();
        }
        reportWatchTime();
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        log.error("Error playing video ad: %d, %d", what, extra);
        // Recording 0 percent makes reportPlaybackUsage keep that value instead of computing one.
        // Returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        playbackPercent = 0;
        dismiss();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this instance for another video. The outgoing item's playback and watch-time
        // events are sent first, and playbackPercent is reset so the busy view can show again
        // before the new intent's state is read. The new URL is played by the onResume that
        // follows.
        setIntent(intent);
        log.debug("VideoActivity onNewIntent");
        visible = true;
        reportPlaybackUsage();
        reportWatchTime();
        playbackPercent = -1;
        readIntent(intent);
        if (logUsage && feedItem != null) {
            UsageEventFactory.submitViewItem(feedItem, section, navFrom, null, null, -1, false);
            ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
        }
    }

    @Override
    protected void onPause() {
        log.debug("VideoActivity onPause");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Gives up audio focus and hides the overlay. The pause itself is posted to the manager's
        // runnable queue and reports usage only if the player was still playing by then.
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (videoControls != null) {
            videoControls.hide();
        }
        flipboardManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (videoPlayer != null && videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    reportPlaybackUsage();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Records the video size and duration, fits the view to the current screen orientation,
        // enables the controls, resets the usage guard and start time, and starts playback.
        videoHeight = player.getVideoHeight();
        videoWidth = player.getVideoWidth();
        duration = player.getDuration();

        player.setOnVideoSizeChangedListener(this);

        player.setScreenOnWhilePlaying(true);

        if (videoPlayer != null) {
            int screenOrientation = computeScreenOrientation();
            videoPlayer.updateVideoSize(videoWidth, videoHeight, screenOrientation);
            updateVastLabelVisibility(screenOrientation);
            // start playback
            videoControls.setEnabled(true);
            usageReported = false;
            startTime = System.currentTimeMillis();
            completed = false;
            videoPlayer.start();

            // only hide the busy view if we have a play back size
            if (videoHeight > 0 && videoWidth > 0) {
                busyView.setVisibility(View.GONE);
            }

            prepared = true;
        }
    }

    @Override
    protected void onResume() {
        log.debug("VideoActivity onResume");
        super.onResume();

        // The first resume always plays, while a later resume finishes the screen if playVideo
        // never succeeded. Every other resume calls playVideo again, which sets the URI and seeks
        // to resumePosition or the intent position.
        if (!firstResume && !playbackStarted) {
            // came back to video without playing it, so don't show the screen
            finish();
            return;
        }
        firstResume = false;
        // start async preparation of the mediaplayer
        playVideo(Uri.parse(videoUrl));

        // Clearing the forced-not-fullscreen flag before setting FLAG_FULLSCREEN hides the status
        // bar for playback.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (videoUrl != null) {
            //noinspection ConstantConditions
            FlipboardManager.getFlipboardManager().getNetworkManager().getNetworkStates().compose(LifecycleUtil.bindToLifecycle(this)).subscribe(new Consumer<NetworkState>() {
                @Override
                public void accept(NetworkState networkState) {
                    if (networkState instanceof NetworkAvailable) {
                        if (videoPlayer.getCurrentPosition() <= 0) {
                            playVideo(Uri.parse(videoUrl));
                        } else {
                            videoPlayer.start();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        log.debug("VideoActivity onPause");
        // Logs the collapse metric only when the item's video info carries metric values, notifies
        // the verification session, and sends playback usage before the default back handling
        // runs.
        if (feedItem != null && feedItem.getVideoInfo() != null && feedItem.getVideoInfo().metric_values != null) {
            FeedAdManager.logAdMetricFlag(feedItem.getVideoInfo().metric_values.getCollapse(), ad, true, openedFromBriefing);
        }
        if (verificationSession != null) {
            verificationSession.collapse();
        }
        reportPlaybackUsage();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a player with a known duration saves its position, and it is paused at the same
        // time.
        if (videoPlayer != null && videoPlayer.getDuration() > 0) {
            resumePosition = videoPlayer.getCurrentPosition();
            videoPlayer.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        log.debug("VideoActivity onStart");
        super.onStart();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // Fires the 100 percent tracking point with the player's duration, then marks the video
        // complete so the overlay shows the end and finish reports completion.
        AdHelper.trackPlaybackPosition(feedItem, 100, adMetricValues, verificationSession, player.getDuration(), this, VastKt.trackingEvents(vast), firedImpressions, true, openedFromBriefing);
        playbackPercent = 100;
        completed = true;
        // for ads, there is no playlist UI so we should just exit video activity after playback ends
        if (ad != null) {
            dismiss();
        } else {
            videoControls.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Ignored while the manager reports an active touch; otherwise the overlay is shown only
        // when the activity is resumed and not finishing.
        if (flipboardManager.hasTouchActive()) {
            return;
        }
        if (videoControls != null && resumed && !isFinishing()) {
            videoControls.show();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Size can arrive after onPrepared, e.g. 0x0 at prepare and then 1280x720 here, so the
        // view and ad label are fitted again.
        videoHeight = height;
        videoWidth = width;
        // don't hide the busy view until we at least get video size info
        if (videoHeight > 0 && videoWidth > 0) {
            busyView.setVisibility(View.GONE);
        }
        int screenOrientation = computeScreenOrientation();
        videoPlayer.updateVideoSize(videoWidth, videoHeight, screenOrientation);
        updateVastLabelVisibility(screenOrientation);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-lays out the content and fits the video to the new screen orientation using the last
        // known video size.
        super.onConfigurationChanged(newConfig);
        View container = getContentContainer();
        if (container != null) {
            container.requestLayout();
            container.invalidate();
        }
        if (videoPlayer != null) {
            int screenOrientation = computeScreenOrientation();
            videoPlayer.updateVideoSize(videoWidth, videoHeight, screenOrientation);
            updateVastLabelVisibility(screenOrientation);
        }
    }

    /**
     * Sends at most one playback event per preparation, and only for the type_h264 video type. If
     * no percent is known yet it is derived from position over duration, e.g. 30000 ms of 120000
     * gives 25, and a duration of 0 gives 0. The value then sticks until a new intent resets it.
     */
    void reportPlaybackUsage() {
        if ("type_h264".equals(videoType) && !usageReported) {
            usageReported = true;
            long timeSpent = System.currentTimeMillis() - startTime;
            if (playbackPercent == -1) {
                playbackPercent = duration == 0 ? 0 :
                        (videoPlayer.getCurrentPosition() * 100 / duration);
            }
            UsageEvent usageEvent = UsageEvent.create(
                    UsageEvent.EventAction.playback,
                    UsageEvent.EventCategory.item);
            usageEvent
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.url, articleUrl)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, playbackPercent)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpent);
            if (feedItem != null) {
                usageEvent.set(UsageEvent.CommonEventData.server_properties, feedItem.findAdditionalUsage())
                        .set(UsageEvent.CommonEventData.item_partner_id, feedItem.getPartnerID());
            }
            usageEvent.submit();
        }
    }

    @Override
    public void updateOrientation() {
        // Gives orientation back to the user setting whenever the base activity asks for an
        // update.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

}
