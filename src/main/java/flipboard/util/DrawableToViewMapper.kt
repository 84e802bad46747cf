/*
 * Maps any emitted drawable to the fixed image view, so downstream receives the view and not the
 * drawable.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import io.reactivex.rxjava3.functions.Function

internal class DrawableToViewMapper(private val imageView: ImageView) : Function<Drawable, View> {

    override fun apply(drawable: Drawable): View {
        return imageView
    }
}
