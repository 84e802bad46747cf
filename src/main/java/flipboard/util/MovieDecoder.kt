/*
 * Decodes a downloaded response body into an animated MovieDrawable. The body stream is wrapped to
 * report download progress, decoded with android.graphics.Movie, and then closed. The movie is
 * stored in ImageLoader.movieCache under its URL through a weak reference before the drawable is
 * returned.
 */
package flipboard.util

import android.graphics.Movie
import android.util.Log
import flipboard.gui.MovieDrawable
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import app.util.StringUtils
import java.lang.ref.WeakReference

internal class MovieDecoder(
        private val listener: ImageLoader.DownloadProgressListener?,
        private val url: String) : Function<ResponseBody, MovieDrawable> {

    override fun apply(result: ResponseBody): MovieDrawable {
        val source = result.source()
        // reports download progress while the movie is decoded from the stream
        val inputStream = (object : ForwardingSource(source) {
            private var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // A return of -1 marks end of stream and adds nothing. On a 12288-byte body, reads
                // of 4096 and then 2048 report progress 1/3 and then 1/2.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0L
                listener?.onProgress(totalBytesRead.toFloat() / result.contentLength())
                return bytesRead
            }
        }).buffer().inputStream()
        val movie = Movie.decodeStream(inputStream)
        StringUtils.closeQuietly(result)
        // A null movie, or one with no positive duration, throws and ends the stream with an
        // error; the body has already been closed by then.
        if (movie == null || movie.duration() <= 0) {
            throw RuntimeException("Invalid movie")
        }
        val movieCache = ImageLoader.movieCache
        // Writes lock the cache object itself. The weak reference lets the movie be collected once
        // no drawable holds it.
        synchronized(movieCache) {
            val log = ImageLoader.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.MAIN) FlipLog.tag else FlipLog.tag + ": " + log.name,
                      "Saving Movie to weak cache for url: $url")
            }
            ImageLoader.movieCache.put(url, WeakReference(movie))
        }
        return MovieDrawable(movie)
    }
}
