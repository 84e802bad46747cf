/*
 * Adapts Picasso's load callback to an emitter: success emits the image view and completes, and an
 * error is passed on through tryOnError, which raises nothing for a disposed subscriber.
 */
package flipboard.util

import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import io.reactivex.rxjava3.core.ObservableEmitter

class ImageLoadCallback internal constructor(
        private val emitter: ObservableEmitter<View>,
        private val imageView: ImageView) : Callback {

    override fun onError(e: Exception) {
        emitter.tryOnError(e)
    }

    override fun onSuccess() {
        emitter.onNext(imageView)
        emitter.onComplete()
    }
}
