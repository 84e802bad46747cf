/*
 * Receives a loaded drawable, logs the URL when ImageLoader's logger is enabled, and shows the
 * drawable in the image view. An animatable drawable is started only if the session's media view,
 * when there is one, is active and the image view is shown.
 */
package flipboard.util

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import flipboard.app.flipping.FlippingAnimatable
import io.reactivex.rxjava3.functions.Consumer
import app.util.AgentInfoHolder

internal class DrawableConsumer(
        private val imageView: ImageView,
        private val session: ImageLoader.ImageLoadSession,
        private val url: String) : Consumer<Drawable> {

    override fun accept(drawable: Drawable) {
        val log = ImageLoader.log
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                  "Got result for url: $url")
        }
        imageView.setImageDrawable(drawable)
        if (drawable is Animatable) {
            var active = true
            val mediaView = session.mediaView()
            if (mediaView != null) {
                active = mediaView.isActive()
                // Stops any FlippingAnimatable ancestor of the media view and marks the download
                // as fully done.
                AgentInfoHolder.findAncestor(
                        mediaView, FlippingAnimatable::class.java)?.stop()

                mediaView.setDownloadProgress(1f)
            }

            // Without a media view, only visibility decides. An active media view inside a hidden
            // view leaves the animation stopped.
            active = active && AgentInfoHolder.isShown(imageView)
            if (active) {
                drawable.start()
            }
        }
    }
}
