/*
 * Bridges a Picasso bitmap load to an RxJava emitter: a loaded bitmap is emitted once and the
 * stream completes, while a failure becomes an error. Either outcome removes this target from
 * ImageLoader.targets.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.reactivex.rxjava3.core.ObservableEmitter

class BitmapLoadTarget internal constructor(private val emitter: ObservableEmitter<Bitmap>) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
        emitter.onNext(bitmap)
        emitter.onComplete()
        ImageLoader.targets.remove(this)
    }

    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
        // tryOnError drops the error, instead of passing it to RxJava's global handler, when the
        // subscriber has already disposed.
        emitter.tryOnError(e)
        ImageLoader.targets.remove(this)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        // do nothing
    }
}
