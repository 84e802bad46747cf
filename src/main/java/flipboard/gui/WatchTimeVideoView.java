/*
 * VideoView that sizes itself from the video dimensions and the screen, adds up real watch time,
 * and polls playback and buffering progress. start stamps the play start time and begins a 400 ms
 * polling loop on a Handler when a progress listener exists. pause, the start of a seek drag and
 * getTotalWatchedTime add the time since that stamp to the total and clear the stamp. setVideoURI
 * resets both counters, and every touch is reported to the touch listener as a tap.
 */
package flipboard.gui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

/**
 * A video view that tracks how long it has been watched and reports playback progress.
 */
public class WatchTimeVideoView extends VideoView {
    private OnVideoTouchListener touchListener;
    private OnProgressListener progressListener;
    private OnBufferingListener bufferingListener;
    /**
     * Measured size used until updateVideoSize runs.
     */
    private int videoWidth = 480;
    private int videoHeight = 360;
    private long watchedMillis;
    /**
     * Elapsed-realtime stamp of when watching resumed; 0 means time is not being counted.
     */
    long playStartTime;
    /**
     * Captured in start; -1 until then.
     */
    private int durationMs = -1;


    public interface OnVideoTouchListener {
        void onTap();
    }

    public interface OnProgressListener {
        void onProgress(int percentProgress);
    }

    public interface OnBufferingListener {
        void onBuffering(int percentBuffered);
    }

    private final Handler handler = new Handler();

    private final Runnable progressTask = new Runnable() {
        public void run() {
            reportProgress();
        }
    };

    public WatchTimeVideoView(Context context, OnVideoTouchListener touchHandler,
                              OnProgressListener progressListener) {
        super(context);
        this.touchListener = touchHandler;
        this.progressListener = progressListener;
    }

    public void updateVideoSize(int width, int height, int videoMode) {
        if (width != 0 && height != 0) {
            if (videoMode == 2) {
                int minSize = Math.min(flipboard.service.AppManager.getInstance().getScreenWidth(),
                        flipboard.service.AppManager.getInstance().getScreenHeight());
                int maxSize = Math.max(flipboard.service.AppManager.getInstance().getScreenWidth(),
                        flipboard.service.AppManager.getInstance().getScreenHeight());
                int w = width * minSize;
                int h = height * maxSize;
                // Cross-multiplied aspect check that fits the video with its long side along the
                // larger screen side; e.g. a 1920x1080 video on a 1080x2340 screen gives 2073600
                // against 2527200, so the height limits: 2073600 / 1080 = 1920 by 1080.
                if (w > h) {
                    videoWidth = maxSize;
                    videoHeight = h / width;
                } else {
                    videoWidth = w / height;
                    videoHeight = minSize;
                }
            } else {
                // Other modes use the smaller screen side as width and keep the aspect ratio; e.g.
                // 1080 for a 1920x1080 video gives 1080 * 1080 / 1920 = 607.
                videoWidth = Math.min(flipboard.service.AppManager.getInstance().getScreenWidth(),
                        flipboard.service.AppManager.getInstance().getScreenHeight());
                videoHeight = videoWidth * height / width;
            }

            // Fixes the surface buffer size to match the size onMeasure reports.
            getHolder().setFixedSize(videoWidth, videoHeight);
            requestLayout();
            invalidate();
        }
    }

    void reportProgress() {
        // The loop ends by not reposting once playback stops or no listener is left; a later start
        // restarts it.
        if (isPlaying() && (progressListener != null || bufferingListener != null)) {
            if (progressListener != null) {
                // Percent of the duration; e.g. 30000 ms into 120000 ms gives 25.
                progressListener.onProgress(getCurrentPosition() * 100 / durationMs);
            }
            if (bufferingListener != null) {
                bufferingListener.onBuffering(getBufferPercentage());
            }
            handler.postDelayed(progressTask, 400);
        }
    }

    void accumulateWatchTime() {
        // A zero stamp means nothing to add, and clearing it closes the interval so repeated calls
        // do not count the same time twice.
        if (playStartTime != 0) {
            watchedMillis += SystemClock.elapsedRealtime() - playStartTime;
        }
        playStartTime = 0;
    }

    public long getTotalWatchedTime() {
        accumulateWatchTime();
        return watchedMillis;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always reports the size from updateVideoSize or the
        // defaults.
        setMeasuredDimension(videoWidth, videoHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchListener.onTap();
        return false;
    }

    @Override
    public void pause() {
        super.pause();
        accumulateWatchTime();
    }

    public void setBufferingUpdateCallback(OnBufferingListener listener) {
        bufferingListener = listener;
    }

    @Override
    public void setMediaController(MediaController controller) {
        super.setMediaController(controller);
        // Finds the platform media controller's own progress bar by its resource name.
        int progressBarId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
        SeekBar progressBar = controller.findViewById(progressBarId);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the bar position to a time in long arithmetic to avoid int overflow;
                    // e.g. progress 500 of max 1000 on a 600000 ms video seeks to 300000.
                    seekTo((int) ((long) getDuration() * progress / seekBar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Time spent dragging is not counted: the interval closes here and a new one
                // starts when the drag ends.
                accumulateWatchTime();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                playStartTime = SystemClock.elapsedRealtime();
            }
        });
    }

    @Override
    public void setVideoURI(Uri uri) {
        super.setVideoURI(uri);
        playStartTime = 0;
        watchedMillis = 0;
    }

    @Override
    public void start() {
        // A start while already playing is ignored, so the stamp and polling loop are not
        // restarted.
        if (!isPlaying()) {
            super.start();
            // Duration capture, the first progress report and the watch-time stamp all happen only
            // when a progress listener was given.
            if (progressListener != null) {
                durationMs = getDuration();
                reportProgress();
                playStartTime = SystemClock.elapsedRealtime();
            }
        }
    }
}
