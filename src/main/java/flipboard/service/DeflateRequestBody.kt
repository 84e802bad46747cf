/*
 * Wraps another request body, Deflate-compressing its bytes while writing and keeping its content
 * type.
 */
package flipboard.service

import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

import okhttp3.RequestBody
import okhttp3.MediaType
class DeflateRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        // -1 marks the length as unknown to OkHttp.
        return -1 // We don't know the compressed length in advance!
    }

    override fun writeTo(sink: BufferedSink) {
        // use closes the deflating sink, flushing the remaining compressed bytes.
        DeflaterSink(sink, Deflater()).buffer().use { deflateSink ->
            requestBody.writeTo(deflateSink)
        }
    }
}
