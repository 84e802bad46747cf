package app.ads2

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener
import io.reactivex.rxjava3.core.ObservableEmitter

/** Passes the location that Play services found on to [emitter]; no location counts as a failure. */
internal class LocationDeliverer(private val emitter: ObservableEmitter<Location>) : OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            emitter.onNext(location)
            emitter.onComplete()
        } else {
            emitter.tryOnError(FeedLoadException(FeedLoadException.ErrorType.LOCATION_RETRIEVAL_ERROR, null))
        }
    }
}
