package flipboard.gui.section

import android.graphics.drawable.Drawable

import app.util2.AndroidUtils
import flipboard.core.R

/**
 * Loads the red bolt drawable with the publisher's current context.
 */
internal class RedboltDrawableProvider(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? {
        return AndroidUtils.getDrawableById(publisher.context, R.drawable.ic_redbolt)
    }
}
