/*
 * Records API traffic as JSON files for debugging. The interceptor lets each request through, then
 * fills in the entries that count as API requests. It copies the response body without consuming
 * it, decodes that copy, and writes the entry through writeEntry, which keeps the 50 newest files.
 * Parsing failures go into the entry, and the caller still gets the original response or
 * IOException. loadEntries reads the files back newest first.
 */
package flipboard.io

import androidx.collection.ArrayMap
import com.google.gson.reflect.TypeToken
import flipboard.model.RequestLogEntry
import flipboard.service.AppManager
import flipboard.util.FlipLog
import serialization.BinaryDecoder
import okhttp3.Interceptor
import java.io.File
import java.io.IOException
import java.util.NoSuchElementException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class RequestLogger {

    /**
     * Created on first use; a plain file with the directory's name is deleted first so mkdirs can
     * create the directory.
     */
    private val logDirectory by lazy {
        File(AppManager.instance.appContext.cacheDir, "requestLogs").also {
            if (it.isFile) {
                it.delete()
            }
            it.mkdirs()
        }
    }

    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val entry = RequestLogEntry().apply {
            url = request.url.toString()
            startTimeUTC = System.currentTimeMillis()
        }

        var exception: IOException? = null
        // An IOException is held rather than thrown so the failed request is still logged; it is
        // rethrown below.
        val response = try {
            chain.proceed(request).also {
                // The URL is replaced with the one from the response's request, which can differ
                // from the request sent in.
                entry.url = it.request.url.toString()
            }
        } catch (e: IOException) {
            exception = e
            null
        }

        // Only entries whose isFlipboardApiRequest is true are filled in and written; others pass
        // straight through.
        if (entry.isFlipboardApiRequest) {
            try {
                if (response != null) {
                    entry.flJobId = AppManager.instance.networkManager.getJobId(response)
                }

                entry.httpMethod = request.method

                if (response == null) {
                    entry.response = ArrayMap<String, Any?>().also {
                        it["exception"] = exception
                    }
                } else {
                    entry.statusCode = response.code
                    // peekBody copies the whole body, so the caller can still read the response;
                    // the size is of the bytes as received, before decoding.
                    val bodyExceptData = response.peekBody(Long.MAX_VALUE)
                    entry.responseSizeBytes = bodyExceptData.contentLength()
                    var stream = bodyExceptData.byteStream()
                    // Unlike openResponseStream, an unknown encoding is not an error here; the
                    // stream is read as is.
                    val contentEncoding = response.header("Content-Encoding")
                    if (contentEncoding != null) {
                        if (contentEncoding.equals("gzip", ignoreCase = true)) {
                            stream = GZIPInputStream(stream)
                        } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                            stream = InflaterInputStream(stream)
                        }
                    }
                    val url = entry.url
                    // updateFeed responses are read element by element into a list under
                    // "streamed"; all other responses are read as one map.
                    if (url.contains("updateFeed")) {
                        val iterator = BinaryDecoder.fromJsonStreamingGson(stream, WildcardMapType())
                        try {
                            val items = mutableListOf<Any?>()
                            while (iterator.hasNext()) {
                                try {
                                    items.add(iterator.next())
                                } catch (e: NoSuchElementException) {
                                    // logged and skipped; the remaining elements are still read
                                    FlipLog.internal.e(
                                            "No Such Element exception parsing network request response for debugging",
                                            e)
                                }
                            }
                            entry.response = ArrayMap<String, Any?>().also {
                                it["streamed"] = items
                            }
                        } catch (e: OutOfMemoryError) {
                            FlipLog.e("Out of memory parsing network request response for debugging", e)
                            entry.response = ArrayMap<String, Any?>().also {
                                it["client-side error"] = "out of memory while parsing for this log entry"
                            }
                        } finally {
                            iterator.close()
                        }
                    } else {
                        entry.response = BinaryDecoder.readMap(stream, StringMapType())
                    }
                }
            } catch (e: Exception) {
                FlipLog.d("Request was: ${entry.url}", e)
                entry.response = ArrayMap<String, Any?>().also {
                    it["client-side error"] = e.message
                }
            }
            entry.finished = true
            writeEntry(entry)
        }

        if (exception != null) {
            throw exception
        }

        // Non-null here: a null response always came with a stored exception, which was thrown
        // above.
        response!!
    }

    /**
     * Synchronized so concurrent writes and the pruning that follows do not interleave.
     */
    @Synchronized
    private fun writeEntry(entry: RequestLogEntry) {
        // Named with the start and end times in epoch milliseconds; an existing file with that
        // name is deleted before writing.
        val filename = "${entry.startTimeUTC}-${System.currentTimeMillis()}.json"
        File(logDirectory, filename).also {
            it.delete()
        }.let {
            BinaryDecoder.writeFile(entry, it)
        }

        // keep the 50 newest log files
        logDirectory.listFiles()?.let { files ->
            files.sortNewestFirst().drop(50).forEach {
                it.delete()
            }
        }
    }

    /**
     * Newest first by modification time; files for which readFile gives null are left out, and a
     * missing directory gives an empty list.
     */
    fun loadEntries(): List<RequestLogEntry> {
        val files = logDirectory.listFiles() ?: return emptyList()
        return files.sortNewestFirst().mapNotNull { file ->
            BinaryDecoder.readFile(file, RequestLogEntry::class.java)
        }
    }

    private fun Array<File>.sortNewestFirst(): List<File> {
        return sortedWith(FileAgeComparator())
    }

    class FileAgeComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int {
            // newest first
            return o2.lastModified().compareTo(o1.lastModified())
        }
    }

    class StringMapType : TypeToken<Map<String, Any>>()

    class WildcardMapType : TypeToken<Map<*, *>>()

    companion object {

    }
}
