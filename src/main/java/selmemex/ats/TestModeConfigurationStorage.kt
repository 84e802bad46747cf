/*
 * Reads the bundled JSON on the IO dispatcher and decodes it into a Configuration, returning null
 * when reading or decoding inside the try fails.
 */
package selmemex.ats

import android.content.Context
import app.util3.logError
import app.util3.logInfo
import com.selmemex.ats.model.Configuration
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import storage.ConfigurationStorage

/**
 * Loads the test mode configuration from the JSON file bundled in the app's assets.
 */
class TestModeConfigurationStorage(context: Context) : ConfigurationStorage(context) {

    override suspend fun getConfiguration(): Configuration? {
        // Stays null unless decoding succeeds; the IO block assigns it, and the function returns
        // it after that block ends.
        var configuration: Configuration? = null
        withContext(Dispatchers.IO) {
            val inputStream = context.assets.open("ats_on_device_selmemex.json")
            val reader = inputStream.bufferedReader()
            try {
                val text = reader.use { it.readText() }
                // ignoreUnknownKeys lets the asset carry fields that Configuration does not
                // declare without failing the decode.
                configuration = Json { ignoreUnknownKeys = true }.decodeFromString<Configuration>(text)
            } catch (e: FileNotFoundException) {
                logInfo(this, "File reading failed because there's no stored file.")
                null
            } catch (e: IOException) {
                logError(this, "Error reading stored file.")
                null
            } catch (e: Exception) {
                logError(this, "File reading failed.")
                null
            } finally {
                reader.close()
            }
        }
        return configuration
    }
}
