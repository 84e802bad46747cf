/*
 * Downloads bloom filter files through Android's DownloadManager and fetches the list of active
 * bloom filters from the API. downloadFile enqueues a request carrying the API key and
 * configuration id headers, then polls the download's status in a loop and reports the outcome
 * through a DownloadCallback. On success, copyDownloadedFile copies the content into fileDir under
 * the URL's last path segment, and deleteDownloadedUri then removes the DownloadManager copy.
 * getActiveBloomFiltersData works on its own: it calls the API service and caches a successful
 * body in activeBloomFilters.
 */
package app.bloomfilter

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import ats.helper.AtsManagerHelper
import ats.helper.ConfigurationProvider
import app.util3.copyStreamToFile
import app.util3.logDebug
import app.util3.logWarning
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.LRAtsConfiguration
import kotlinx.coroutines.delay
import network.ApiClient
import java.io.File

/**
 * Every dependency is nullable. A missing DownloadManager makes a download fail, and a missing API
 * client makes the fetch return null.
 */
internal class BloomFilterNetworkProvider(
    private val configurationProvider: ConfigurationProvider?,
    private val lrAtsConfiguration: LRAtsConfiguration?,
    private val retrofitClient: ApiClient?,
    private val downloadManager: DownloadManager?,
    private val lrContentResolver: ContentResolver?,
    val fileDir: File?,
) {
    /**
     * Holds the last successfully fetched list. Only getActiveBloomFiltersData sets it, and a
     * failed fetch leaves the previous value in place.
     */
    var activeBloomFilters: List<BloomFilterResponse>? = null
        private set

    /**
     * Downloads the file at [url] through the [DownloadManager] and reports the result to [callback].
     */
    @SuppressLint("Range")
    suspend fun downloadFile(url: String, callback: DownloadCallback) {
        logDebug(this, "Download started for: $url")

        // When this is null, the checks below both evaluate to false. Metered networks are then
        // disallowed and device idle is not required.
        val downloadScope = configurationProvider?.getConfiguration()?.syncConfiguration

        // Takes the text after the last '/', so "a/b/filter.bin" gives "filter.bin". A URL without
        // '/' gives index -1 + 1 = 0, which keeps the whole string.
        val filename = url.substring(url.lastIndexOf('/') + 1)
        logDebug(this, "App in foreground: ${AtsManagerHelper.isAppInForeground()}")

        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setTitle(filename)
            .setDescription("Downloading")
            .setAllowedOverMetered(downloadScope?.useMobileNetwork == true)
            .setAllowedOverRoaming(true)

        request.addRequestHeader("sdk-access-key", lrAtsConfiguration?.apiKey)
        request.addRequestHeader("sdkConfigId", lrAtsConfiguration?.configurationId)

        // setRequiresDeviceIdle and setRequiresCharging only exist from API 24 onward, so older
        // devices skip both constraints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(downloadScope?.isBackgroundSyncEnabled == true)
                .setRequiresCharging(false)
        }

        // A null manager yields id -1, but the query below then also fails and reports failure.
        val id = downloadManager?.enqueue(request) ?: -1L
        var downloading = true
        var progress = 0
        // Shared by the pending and paused states: the second wait ends the download
        var waited = false

        while (downloading) {
            val query = DownloadManager.Query()
            query.setFilterById(id)
            // Each pass builds a fresh query. The cursor is closed in the finally block at the end
            // of every iteration.
            val cursor = downloadManager?.query(query) ?: run {
                callback.onComplete(false, null)
                return
            }

            // Extract download status and keep polling until it is either successful or unsuccessful
            try {
                // No row for the id means the download no longer exists, so it is reported as
                // failed.
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_FAILED -> {
                            logDebug(this, "Download failed.")
                            callback.onComplete(false, null)
                            downloading = false
                        }

                        DownloadManager.STATUS_PENDING -> {
                            logDebug(this, "Download pending")
                            // The first pending or paused poll waits 500 ms and sets waited. If
                            // the next poll is pending or paused again, the download fails, so
                            // pending followed by paused ends it.
                            delay(500L)
                            if (waited) {
                                callback.onComplete(false, null)
                                downloading = false
                            }
                            waited = true
                        }

                        DownloadManager.STATUS_RUNNING -> {
                            // Try to extract total file size and calculate progress
                            val totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                            // A size of zero or below is treated as unknown and skipped, which
                            // also avoids dividing by zero.
                            if (totalBytes > 0) {
                                val downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                // For example, 512 of 2048 bytes gives (512 * 100) / 2048 = 25.
                                val percent = ((downloadedBytes * 100L) / totalBytes).toInt()

                                // Logging happens only when the percentage rises, not on every
                                // poll.
                                val progressed = progress < percent
                                progress = percent
                                if (progressed) {
                                    logDebug(this, "Downloaded: $progress%")
                                    logDebug(this, "File size: $totalBytes B")
                                }
                            }
                        }

                        DownloadManager.STATUS_PAUSED -> {
                            logDebug(this, "Download paused")
                            delay(500L)
                            if (waited) {
                                callback.onComplete(false, null)
                                downloading = false
                            }
                            waited = true
                        }

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            logDebug(this, "Download finished for: $url")
                            // The cursor passed in is still open here, because it is closed only
                            // in the finally block.
                            copyDownloadedFile(cursor = cursor, fileName = filename)
                            // This path matches the target file that copyDownloadedFile writes.
                            callback.onComplete(true, File(fileDir, filename).path)
                            downloading = false
                        }

                        else -> {
                            // Nothing
                        }
                    }
                } else {
                    callback.onComplete(false, null)
                    downloading = false
                }
            } catch (err: Exception) {
                // Any exception, including one thrown while copying, ends the loop with a failure
                // report.
                logWarning(this, "Bloom filter download failed. ${err.message}")
                callback.onComplete(false, null)
                downloading = false
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Copies the downloaded content of the [cursor] into the target file with the name of [fileName].
     */
    @SuppressLint("Range")
    private fun copyDownloadedFile(cursor: Cursor, fileName: String) {
        // Re-reads the status from the first row, so nothing is copied unless the row still says
        // successful.
        if (cursor.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            val downloadUri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
            // mkdir creates only the last directory, so fileDir's parent must already exist.
            fileDir?.let { file ->
                if (!file.exists()) {
                    file.mkdir()
                }
            }
            val targetFile = File(fileDir, fileName)

            // Copy into the target file
            targetFile.copyStreamToFile(lrContentResolver?.openInputStream(downloadUri))
            // Runs after the copy, so the DownloadManager's own file is removed once its content
            // is in fileDir.
            deleteDownloadedUri(downloadUri)
        }
    }

    /**
     * Deletes the downloaded file at [uri].
     */
    private fun deleteDownloadedUri(uri: Uri) {
        try {
            // rows is null when there is no content resolver. Delete errors are only logged and
            // never reach the caller.
            val rows = lrContentResolver?.delete(uri, null, null)
            logDebug(this, "Rows deleted: $rows, $uri")
        } catch (err: Exception) {
            logWarning(this, "BF file delete failed. ${err.message}")
        }
    }

    /**
     * Fetches a list of active bloom filters.
     */
    suspend fun getActiveBloomFiltersData(): List<BloomFilterResponse>? {
        logDebug(this, "Active deals fetching started...")

        try {
            // A missing configuration id is sent as an empty string, while the API key is passed
            // through even when null.
            val response = retrofitClient?.getApiService()?.getActiveBloomFilters(
                apiKey = lrAtsConfiguration?.apiKey,
                configId = lrAtsConfiguration?.configurationId ?: ""
            )
            // A null or unsuccessful response logs its message, which reads "null" when there is
            // no response, and falls through to return null.
            if (response?.isSuccessful == true) {
                activeBloomFilters = response.body() as List<BloomFilterResponse>?
                logDebug(this, "Active deals fetched: ${this.activeBloomFilters}")
                return this.activeBloomFilters
            } else {
                logWarning(this, "Error while fetching active bloom filters. " + response?.message())
            }
        } catch (err: Exception) {
            logWarning(this, "Error while fetching active bloom filters. ${err.message}")
        }

        // Reached on every failure path, leaving activeBloomFilters unchanged.
        return null
    }
}
