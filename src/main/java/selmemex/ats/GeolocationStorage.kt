/*
 * Keeps the geolocation in memory instead of fetching it. It starts as Geolocation("US", ""),
 * fetchGeolocation just returns the stored value, and setGeolocation replaces it, including with
 * null.
 */
package selmemex.ats

import app.geolocation.GeolocationFetcher
import com.selmemex.ats.model.Geolocation
import network.ApiClient

class GeolocationStorage(
    retrofitClient: ApiClient
) : GeolocationFetcher(retrofitClient) {

    override var geolocation: Geolocation? = Geolocation("US", "")
    override suspend fun fetchGeolocation(): Geolocation? {
        return geolocation
    }
}
