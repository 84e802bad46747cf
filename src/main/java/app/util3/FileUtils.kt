/*
 * Copies an input stream's bytes into the receiver file, logging and rethrowing any failure.
 */
package app.util3

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal fun File.copyStreamToFile(stream: InputStream?) {
    try {
        // A null stream still opens the output, leaving the file empty or truncated.
        stream.use { input ->
            FileOutputStream(this@copyStreamToFile).use { output ->
                input?.copyTo(output)
            }
        }
    } catch (e: Exception) {
        logWarning("Error while copying file: ${e.localizedMessage}")
        throw e
    } finally {
        stream?.close()
    }
}
