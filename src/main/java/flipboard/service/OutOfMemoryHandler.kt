/*
 * Frees the image memory cache when an out-of-memory error arrives, then logs the error; a null
 * error throws at the !! after the cache has been cleared.
 */
package flipboard.service

import app.ads2.logException
import flipboard.util.ImageLoader

internal object OutOfMemoryHandler : (OutOfMemoryError?) -> Unit {
    override fun invoke(e: OutOfMemoryError?) {
        ImageLoader.clearMemoryCache()
        logException(e!!, "Trying to avoid crash")
    }
}
