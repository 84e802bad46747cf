package storage

import android.content.Context
import app.util3.logDebug
import app.util3.logError
import app.util3.logInfo
import com.selmemex.ats.model.Configuration
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the last good placement configuration in the app's files (`ats_on_device_selmemex.json`),
 * and deletes the SDK's files (bloom filters, logs) on reset.
 */
open class ConfigurationStorage(val context: Context) {

    private val configurationFile: File
        get() = File(context.filesDir, CONFIGURATION_FILE_NAME)

    /** The stored configuration, or null when there is none or it can't be read. */
    open suspend fun getConfiguration(): Configuration? = withContext(Dispatchers.IO) {
        try {
            json.decodeFromString<Configuration>(configurationFile.readText())
        } catch (e: FileNotFoundException) {
            logInfo(this@ConfigurationStorage, "File reading failed because there's no stored file.")
            null
        } catch (e: Exception) {
            logError(this@ConfigurationStorage, "Error reading stored file. ${e.message}")
            null
        }
    }

    suspend fun loadConfiguration(): Configuration? = getConfiguration()

    /** Stores [configuration]; a null one leaves the stored file as it is. */
    suspend fun saveConfiguration(configuration: Configuration?) {
        configuration ?: return
        withContext(Dispatchers.IO) {
            try {
                configurationFile.writeText(json.encodeToString(Configuration.serializer(), configuration))
                logDebug(this@ConfigurationStorage, "Configuration stored.")
            } catch (e: Exception) {
                logError(this@ConfigurationStorage, "Error storing configuration. ${e.message}")
            }
        }
    }

    fun deleteFile(path: String?) {
        path ?: return
        val file = File(path)
        if (file.exists() && !file.delete()) {
            logError(this, "Unable to delete file $path")
        }
    }

    fun deleteDirectory(path: String) {
        File(path).deleteRecursively()
    }

    /** Makes sure the directory the log files go to exists. */
    fun setLogDirectory(path: String) {
        val dir = File(path)
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    companion object {
        const val CONFIGURATION_FILE_NAME = "ats_on_device_selmemex.json"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
