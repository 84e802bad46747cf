package flint

import io.reactivex.rxjava3.core.Observable

/**
 * Feeds the ad requests: each request waits for the current identity envelope (from the ATS
 * identity service, when one was registered), or goes out with none.
 */
object FlintRepository {
    /** Gives the envelope id to send with an ad request; blank when there is none. */
    @JvmStatic
    var envelopeProvider: () -> String? = { null }

    /** One envelope id for each ad request made on it. */
    val requestQueue: Observable<String>
        get() = Observable.fromCallable { envelopeProvider() ?: "" }
}
