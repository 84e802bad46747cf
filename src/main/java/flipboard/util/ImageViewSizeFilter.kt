/*
 * Passes only image views that have been laid out with positive width and height.
 */
package flipboard.util

import android.widget.ImageView
import io.reactivex.rxjava3.functions.Predicate

internal object ImageViewSizeFilter : Predicate<ImageView> {

    override fun test(view: ImageView): Boolean {
        return view.width > 0 && view.height > 0
    }
}
