package flipboard.util

import android.widget.ImageView
import io.reactivex.functions.Predicate
import layout.LayoutChangeEvent

internal class ViewSizeFilter(private val imageView: ImageView) : Predicate<LayoutChangeEvent> {

    override fun test(event: LayoutChangeEvent): Boolean {
        return imageView.width > 0 && imageView.height > 0
    }
}
