/*
 * Keeps the current configuration and downloads it again only when the server's Last-Modified
 * header is newer than the saved one. Otherwise it reuses the copy held in configurationStorage.
 * fetchConfiguration first sends a HEAD request through isNewConfigurationAvailable, then either
 * downloads or loads from storage. downloadNewConfiguration maps the response code to a handler. A
 * 200 response stores the body and its Last-Modified stamp; other codes and exceptions fall back
 * to the last saved configuration. The configuration field is the shared state every path writes.
 */
package ats.helper

import app.util3.ConsentConstants.HttpStatus
import app.util3.DateUtils2
import app.util3.logDebug
import app.util3.logInfo
import app.util3.logWarning
import com.selmemex.ats.model.Configuration
import java.util.Calendar
import retrofit2.Response
import network.ApiClient
import preferences.ConsentStorage
import storage.ConfigurationStorage

internal open class ConfigurationProvider (
    private val retrofitClient: ApiClient,
    private val configurationStorage: ConfigurationStorage?,
    private val sharedPrefs: ConsentStorage?
) {
    /**
     * Stays null until a fetch or fallback sets it, and can remain null when storage is absent or
     * holds nothing.
     */
    internal var configuration: Configuration? = null


    /**
     * Unlike the 403 and 404 paths, this reports true even though only the stored fallback was
     * applied.
     */
    private suspend fun handleFetchingFailure(): Boolean {
        handleInvalidConfiguration()
        return true
    }

    private suspend fun handleInvalidConfiguration(): Configuration? {
        logDebug(this@ConfigurationProvider, "Fetching configuration failed with error response, use last good configuration.")
        val fallback  = configurationStorage?.loadConfiguration()

        setConfiguration(fallback)
        configurationStorage?.saveConfiguration(fallback)

        return fallback
    }

    open suspend fun  isNewConfigurationAvailable(): Boolean {
        logDebug(this@ConfigurationProvider, "Checking if new configuration should be downloaded.")

        try {
            val response = retrofitClient.service().headConfiguration("2.4.0")

            // Either argument may be null, when sharedPrefs is absent or the response carries no
            // Last-Modified header.
            val currentDate = DateUtils2.Companion.isNewerDate(
                sharedPrefs?.getLastModified(),
                response.headers()["Last-Modified"]
            )

            return currentDate
        } catch (e: Exception) {
            // On any failure a new configuration is assumed to be available
            logWarning(this@ConfigurationProvider, "Error while parsing configuration last modified date. ${e.message}")
            return true
        }
    }

    private suspend fun responseForbidden(): Boolean {
        logWarning(this@ConfigurationProvider, "Response code 403: Configuration authorization error.")
        handleInvalidConfiguration()
        // Returns false so callers see the fetch as failed, although the fallback configuration is
        // still applied.
        return false
    }

    private suspend fun responseNotFound(): Boolean {
        logWarning(this@ConfigurationProvider, "Response code 404: Configuration not found.")
        handleInvalidConfiguration()
        return false
    }

    private suspend fun responseOk(response: Response<Configuration>): Boolean {
        configuration = response.body()

        configurationStorage?.saveConfiguration(configuration)

        // Without a Last-Modified header, the current time formatted as a GMT date is saved, so
        // the next HEAD check has a stamp to compare.
        sharedPrefs?.setLastModified(response.headers()["Last-Modified"] ?: (DateUtils2.formatGmtDate(Calendar.getInstance())))

        return true
    }

    suspend fun downloadNewConfiguration(): Boolean {
        logInfo(this@ConfigurationProvider,"Fetching configuration...")

        try {
            val response = retrofitClient.service().fetchConfiguration("2.4.0")
            logDebug(this@ConfigurationProvider,"Configuration fetched: ${response}")

            // For example, a 500 response reaches else and yields true through the fallback, while
            // a 403 yields false.
            return when (response.code()) {
                HttpStatus.FORBIDDEN.value -> {
                    responseForbidden()
                }

                HttpStatus.NOT_FOUND.value -> {
                    responseNotFound()
                }

                HttpStatus.OK.value -> {
                    responseOk(response)
                }

                else -> {
                    handleFetchingFailure()
                }
            }
        } catch (e: Exception) {
            logWarning(this@ConfigurationProvider,"Fetching configuration error. $e")
            return handleFetchingFailure()
        }
    }

    suspend  fun fetchConfiguration(): Boolean {
        val isNew = isNewConfigurationAvailable()

        return if (isNew) {
            downloadNewConfiguration()
        } else {
            logDebug(this@ConfigurationProvider, "Configuration is up to date, no need to fetch it.")

            // Storage is read only when nothing is in memory, so a configuration already fetched
            // in this run is kept.
            if (configuration == null) {
                configuration =  configurationStorage?.loadConfiguration()
            }

            (true)
        }
    }

    fun getConfiguration(): Configuration? {
        return  configuration
    }

    fun setConfiguration(value: Configuration?) {
        configuration = value
    }
}
