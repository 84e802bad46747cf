/*
 * Calls the API client's geolocation endpoint and, on a successful response, stores the body in
 * geolocation and returns it. A non-success response returns null, and a thrown exception is
 * logged before null is returned.
 */
package app.geolocation

import network.ApiClient
import app.util3.logDebug
import app.util3.logError
import com.selmemex.ats.model.Geolocation

open class GeolocationFetcher(private val retrofitClient: ApiClient) {

    open var geolocation: Geolocation? = null

    open suspend fun fetchGeolocation(): Geolocation? {
        try {
            val response = retrofitClient.getGeolocationApi().getGeolocation()
            if (response.isSuccessful) {
                val responseCode = response.code()
                logDebug("Response code: $responseCode")
                // A successful response with a null body still overwrites geolocation with null.
                response.body().let {
                    geolocation = it
                    return it
                }
            }
        } catch (e: Exception) { logError("Failed to retrieve geolocation. $e") }
        return null
    }
}
