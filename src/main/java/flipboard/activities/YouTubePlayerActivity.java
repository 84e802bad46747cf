/*
 * Hosts a YouTube player fragment for one video. The video comes either from a youtube_video_id
 * extra or from a feed item resolved through the section and item extras. onCreate resolves the
 * section and item, sets up the toolbar and adds the player fragment. The initialization callbacks
 * configure fullscreen handling and load the video, and a recoverable-error dialog's result
 * triggers another initialization. Lifecycle callbacks pause, resume and release the player and
 * report usage and section time, and on tablets a two-finger pinch finishes the activity.
 */
package flipboard.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import youtube.YouTubeHelper;
import app.usage.UsageEventFactory;
import app.util.AgentInfoHolder;
import app.util2.AndroidUtils;

import flipboard.core.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FeedItemValidator;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragmentX;

/**
 * Plays YouTube videos.<br/><br/>
 *
 * MUST contain either:
 * - a bundle with the youtube_video_id key set,
 * - or the extra_section_id and extra_item_id extras set.
 */
public class YouTubePlayerActivity extends FlipboardActivity implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener {
    private static FlipLog log = YouTubeHelper.log;
    private YouTubePlayerSupportFragmentX playerFragment;
    private Dialog errorDialog;
    private String videoId;
    private FeedItem feedItem;
    private YouTubePlayer player;
    /**
     * Set by onPause when it paused a playing video, and cleared by onResume when it restarts
     * playback.
     */
    private boolean resumePlayback;
    private Section section;
    /**
     * used to store dispatched event information for use with
     * pinching to go back to gridview in tablets
     * **/
    private double startPinchDistance;
    /**
     * Distance between the first two pointers in the latest multi-touch event. startPinchDistance
     * is the distance when the second finger landed, or 0 when no pinch is tracked.
     */
    private double currentPinchDistance;
    /**
     * Read from the log_usage extra. When true and an item resolved, view events are submitted on
     * create and on destroy.
     */
    private boolean logUsage;
    private String navFrom;
    private FLToolbar toolbar;

    /**
     * Uses the toolbar from getToolbar2, replacing the one found in onCreate. Social actions are
     * bound only when a feed item resolved, with the last flag false when the screen was opened
     * from a briefing or openedFromSeneca is set.
     */
    private void setupToolbar() {
        this.toolbar = getToolbar2();
        if (toolbar == null) {
            return;
        }
        this.toolbar.setHeaderOptions(true, !launchedByFlipboard, null);

        Menu menu = toolbar.getMenu();
        if (feedItem != null) {
            FeedItem primaryItem = feedItem.getPrimaryItem();
            final boolean isOpenedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.bindSocialActions(section, primaryItem, true, feedItem, "detail", !(isOpenedFromBriefing || openedFromSeneca));
            super.onCreateOptionsMenu(menu);
        }
    }
    private void hideToolbar(){
        if(this.toolbar != null) {
            this.toolbar.setVisibility(View.GONE);
        }
    }
    private void showToolbar(){
        if(this.toolbar != null) {
            this.toolbar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * overrides dispatchTouchEvent to return to gridview after pinch-in
     **/
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(FlipboardManager.getFlipboardManager().isTablet()) {
            int action = event.getAction();
            if (event.getPointerCount() >= 2) {
                double pX, pY;
                // Example: pointers at (100, 100) and (400, 500) give offsets 300 and 400 and a
                // distance of 500.
                pX = Math.abs(event.getX(0) - event.getX(1));
                pY = Math.abs(event.getY(0) - event.getY(1));
                currentPinchDistance = Math.sqrt(Math.pow(pX, 2) + Math.pow(pY, 2));
            }

            // By operator precedence this reads (two pointers and ACTION_DOWN) or
            // ACTION_POINTER_2_DOWN, so the start distance is recorded when the second finger
            // lands.
            if (event.getPointerCount() == 2 && action == MotionEvent.ACTION_DOWN ||
                    action == MotionEvent.ACTION_POINTER_2_DOWN) {
                startPinchDistance = currentPinchDistance;
            }

            // The mask test matches pointer-up actions whatever pointer index bits they carry. The
            // activity finishes unless the fingers spread by more than 10 percent: a start of 500
            // and an end of 540 finishes, since 540 <= 550, but an end of 600 does not and resets
            // the start to 0.
            if (action == MotionEvent.ACTION_UP ||
                    (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                // return to grid view after pinch-in
                if (startPinchDistance > 0 && currentPinchDistance <= startPinchDistance * 1.1) {
                    finish();
                    return true;
                }
                startPinchDistance = 0;
            }
            // Multi-touch events are not passed on to the views, so on tablets the player never
            // receives two-finger gestures.
            if (event.getPointerCount() > 1) {
                return false;
            }
            // An IllegalArgumentException from dispatch is logged and the event is reported as
            // unhandled.
            try {
                return super.dispatchTouchEvent(event);
            } catch (IllegalArgumentException e) {
                FlipLog.MAIN.error(e);
                return false;
            }
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public String getScreenName() {
        return "item_youtube";
    }

    @Override
    public Section getSection() {
        return section;
    }

    /**
     * Adds the time since the last resume to the inherited active time and posts the sum for the
     * section; for example, 20000 ms plus 5000 ms since resume posts 25000. The sum is kept in a
     * local, so the field stays unchanged. Returns result code 3 with an empty intent.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        long activeTime = this.activeTime;
        if (resumeTime > 0) {
            activeTime += System.currentTimeMillis() - resumeTime;
        }
        if (section != null) {
            flipboard.gui.section.SectionTracker.sharedCache.post(new flipboard.gui.section.SectionTimeSpent(section.getRemoteId(), activeTime));
        }
        setResult(3, intent);
        super.finish();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's dialog with request code 1, which onActivityResult
        // handles, and only one such dialog is shown at a time. Other errors show a message
        // containing the reason.
        if (errorReason.isUserRecoverableError()) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = errorReason.getErrorDialog(this, 1);
                errorDialog.show();
            }
        } else {
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            AndroidUtils.showMessage(this, errorMessage);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        player.setOnFullscreenListener(this);
        // Only onPlaying acts, reapplying the system UI state that matches the current fullscreen
        // flag.
        player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPaused() {

            }

            @Override
            public void onBuffering(boolean isBuffering) {

            }

            @Override
            public void onStopped() {

            }

            @Override
            public void onPlaying() {
                if(playerFullscreen) {
                    AgentInfoHolder.hideSystemUi(YouTubePlayerActivity.this);
                } else {
                    AgentInfoHolder.showSystemUi(YouTubePlayerActivity.this);
                }
            }

            @Override
            public void onSeekTo(int newPositionMillis) {

            }
        });
        // A restored player keeps its video, so the video is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            player.loadVideo(videoId);
        }
    }
    /**
     * Updated by onFullscreen and read when playback starts.
     */
    boolean playerFullscreen = false;
    @Override
    public void onFullscreen(boolean isFullscreen) {
        playerFullscreen = isFullscreen;
        if(playerFullscreen){
            hideToolbar();
            AgentInfoHolder.hideSystemUi(YouTubePlayerActivity.this);
        } else {
            AgentInfoHolder.showSystemUi(YouTubePlayerActivity.this);
            showToolbar();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 belongs to the recovery dialog. The dialog is cleared and the player
        // fragment is initialized again with the API key.
        if (requestCode == 1) {
            FlipLog.MAIN.debug("recovery");
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = null;
            if (playerFragment != null) {
                playerFragment.initialize(YouTubeHelper.API_KEY, this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log.debug("creating YouTubePlayerActivity");

        Intent i = getIntent();
        String sectionId;
        String feedItemId;
        sectionId = i.getStringExtra("extra_section_id");
        if (sectionId != null) {
            section = FlipboardManager.getFlipboardManager().getCurrentUser().findSectionById(sectionId);
        }
        feedItemId = i.getStringExtra("extra_item_id");
        // The item is looked up only when both the item id and its section resolved.
        if (feedItemId != null && section != null) {
            feedItem = FeedItemValidator.resolveActivityItem(section.findItemInAll(feedItemId));
        }
        // With no item and no extras there is nothing to play, so the activity finishes before any
        // layout is set.
        if (feedItem == null && i.getExtras() == null) {
            finish();
            return;
        }

        setBottomSheetEnabled(true);
        setContentView(R.layout.youtube_player);
        toolbar = findViewById(R.id.toolbar);
        setupToolbar();

        Bundle extras = i.getExtras();
        if (extras != null && extras.containsKey("youtube_video_id")) {
            videoId = extras.getString("youtube_video_id");
        }
        if (videoId != null) {
            int indexof;
            // Drops any query part: an id followed by ?t=30 keeps only the text before the
            // question mark.
            if ((indexof = videoId.indexOf('?')) >= 0) {
                videoId = videoId.substring(0, indexof);
            }
        }
        if (videoId == null && feedItem == null) {
            finish();
        }

        if (playerFragment == null) {
            playerFragment = YouTubeHelper.createPlayerFragment(this);
        }

        if (extras != null) {
            navFrom = extras.getString("flipboard_nav_from");
            logUsage = extras.getBoolean("log_usage", false);

            // Paired with submitItemViewed in onDestroy, which uses the same logUsage and item
            // checks.
            if (logUsage && feedItem != null) {
                UsageEventFactory.submitViewItem(feedItem, section, navFrom, null, null, -1, false);

                flipboard.history.ViewHistoryHelper.createAndInsertViewHistoryItem(feedItem);
            }
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.video_container, playerFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy and nulled so that later callbacks skip it.
        if (this.player != null) {
            player.release();
            player = null;
        }

        if (logUsage && feedItem != null) {
            // Reports the total active time for the item, matching the view event sent from
            // onCreate.
            UsageEventFactory.submitItemViewed(feedItem, section, false, 1, 1, activeTime, navFrom, null, false, -1, false);
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Marks the section read through the manager; section is null when no section extra
        // resolved.
        FlipboardManager.getFlipboardManager().markItemRead(section, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only when onPause paused a playing video.
        if (player != null && resumePlayback) {
            resumePlayback = false;
            player.play();
        }
    }

    @Override
    protected void onPause() {
        // An IllegalStateException from the player is logged so that super.onPause still runs.
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.pause();
                    resumePlayback = true;
                }
            }
        } catch (IllegalStateException ise) {
            FlipLog.MAIN.error(ise);
        }
        super.onPause();
    }

    /**
     * Stores nothing and skips the superclass call, so no activity or fragment state is saved for
     * recreation and onCreate builds the player afresh.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onBackPressedHook() {
        // Back navigation fades this screen out, with no enter animation.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
