/*
 * Copies video state from an intent's extras onto a VideoAdItemView. It copies the quartile
 * impression flags when present and always copies the seek position.
 */
package flipboard.gui.section.item

import android.content.Intent

internal class ExtrasHandler(private val view: VideoAdItemView) : (Intent?) -> Unit {

    fun handleExtras(intent: Intent?) {
        intent?.extras?.also { extras ->
            extras.getBooleanArray("video_fired_imp")?.let { view.quartileReported = it }
            // A missing seek extra reads as 0.
            view.playbackPosition = extras.getInt("vast_seek_to")
        }
    }

    /**
     * Lets the handler be passed wherever an (Intent?) -> Unit callback is expected.
     */
    override fun invoke(intent: Intent?) = handleExtras(intent)
}
