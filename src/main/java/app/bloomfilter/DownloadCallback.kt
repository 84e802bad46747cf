/*
 * Single-method callback reporting a download's success and local path.
 */
package app.bloomfilter

fun interface DownloadCallback {
    fun onComplete(success: Boolean, filePath: String?)
}
