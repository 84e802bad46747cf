/*
 * For each image view that arrives, creates an Observable that, on subscription, publishes its
 * emitter in two places: the shared AtomicReference and the image view's
 * image_load_subscriber_tag. It then asks the session to load into the view through that emitter.
 */
package flipboard.util

import android.view.View
import android.widget.ImageView
import flipboard.core.R
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class EmitterSubscribeMapper(
        private val subscriberHolder: AtomicReference<Emitter<*>?>,
        private val imageView: ImageView,
        private val session: ImageLoader.ImageLoadSession) : Function<ImageView, ObservableSource<out View>> {

    override fun apply(view: ImageView): ObservableSource<out View> {
        return Observable.create<View> { emitter ->
            subscriberHolder.set(emitter)
            imageView.setTag(R.id.image_load_subscriber_tag, emitter) // in case we want to cancel this later
            session.loadInto(view, emitter)
        }
    }
}
