/*
 * Writes each bitmap into the shared RemoteViews. The change reaches the screen only after the
 * caller sends these views to the widget host.
 */
package flipboard.widget

import android.graphics.Bitmap
import android.widget.RemoteViews
import flipboard.core.R
import io.reactivex.rxjava3.functions.Consumer
/**
 * Sets each received bitmap as the widget's background image.
 */
class WidgetBackgroundBinder(private val views: RemoteViews) : Consumer<Bitmap> {
    private fun applyBitmap(bitmap: Bitmap) {
        views.setImageViewBitmap(R.id.widget_background_image, bitmap)
    }

    override fun accept(bitmap: Bitmap) {
        applyBitmap(bitmap)
    }
}
