/*
 * Maps each Unit signal to the fixed image view, turning a signal stream into a stream of that
 * view.
 */
package flipboard.util

import android.widget.ImageView
import io.reactivex.rxjava3.functions.Function

internal class ImageViewMapper(private val imageView: ImageView) : Function<Unit, ImageView> {

    override fun apply(it: Unit): ImageView {
        return imageView
    }
}
