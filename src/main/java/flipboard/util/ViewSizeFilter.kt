/*
 * Passes layout-change events only once the bound image view has positive width and height; the
 * event's own bounds are never read.
 */
package flipboard.util

import android.widget.ImageView
import io.reactivex.rxjava3.functions.Predicate
import com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent

internal class ViewSizeFilter(private val imageView: ImageView) : Predicate<ViewLayoutChangeEvent> {

    override fun test(event: ViewLayoutChangeEvent): Boolean {
        return imageView.width > 0 && imageView.height > 0
    }
}
