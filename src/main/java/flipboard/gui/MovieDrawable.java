/*
 * Plays an android.graphics.Movie as a looping animated drawable. Each draw advances the movie
 * clock by the real time elapsed since the previous draw, renders the current frame into a private
 * bitmap, and paints that bitmap scaled to cover the bounds rectangle taken in the constructor,
 * centered. While the drawable is running, draw schedules its own invalidation, so start, draw and
 * the delayed redraw form the playback loop, and stop ends it.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import flipboard.service.FlipboardManager;

public class MovieDrawable extends Drawable implements Animatable {
    private final int duration;
    private final Movie movie;
    private Rect bounds;
    private final Bitmap frameBitmap;
    private final Canvas frameCanvas;
    private int currentTime;
    private long lastTickTime;
    private boolean playing;

    public MovieDrawable(Movie movie) {
        this.movie = movie;
        frameBitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.RGB_565);
        frameCanvas = new Canvas(frameBitmap);
        duration = movie.duration();
        bounds = getBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        long currentTick = SystemClock.elapsedRealtime();

        // The first draw only records the tick, because lastTickTime is still 0. Later draws add
        // the elapsed milliseconds and wrap at the duration: with duration 1000, time 980 and
        // delta 44, the new time is 24.
        if (duration > 0 && lastTickTime > 0L) {
            long delta = currentTick - lastTickTime;
            currentTime = (int) (currentTime + delta);
            currentTime %= duration;
            movie.setTime(currentTime);
        }

        movie.draw(frameCanvas, 0.0F, 0.0F);

        canvas.save();

        int width = bounds.width();
        int height = bounds.height();

        // Takes the larger ratio so the frame covers the whole bounds and the overflow is cropped.
        // For bounds 200x100 and a 100x100 movie, the scale is 2, giving a 200x200 frame shifted
        // up by 50.
        float movieScale = Math.max((float)width / (float)movie.width(), (float)height / (float)movie.height());
        int scaledMovieWidth = (int) (movie.width() * movieScale);
        int scaledMovieHeight = (int) (movie.height() * movieScale);

        canvas.translate((width - scaledMovieWidth) / 2, (height - scaledMovieHeight) / 2);
        canvas.scale(movieScale, movieScale);

        canvas.drawBitmap(frameBitmap, 0.0F, 0.0F, null);

        canvas.restore();

        lastTickTime = currentTick;

        // Redrawing about 44 ms later keeps the animation going. Once stop clears playing, the
        // chain ends after the next draw.
        if (isRunning()) {
            FlipboardManager flipboardManager = FlipboardManager.getFlipboardManager();
            flipboardManager.postDelayedRunnable(new Runnable() {
                @Override
                public void run() {
                    invalidateSelf();
                }
            }, 44L);
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void start() {
        this.playing = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        this.playing = false;
    }

    @Override
    public boolean isRunning() {
        return movie.duration() > 0 && playing;
    }
}
