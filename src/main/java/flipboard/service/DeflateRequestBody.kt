package flipboard.service

import okio.BufferedSink
import okio.DeflaterSink
import okio.Okio
import java.util.zip.Deflater

import okhttp3.RequestBody
import okhttp3.MediaType
class DeflateRequestBody(private val requestBody: RequestBody) : RequestBody() {
    override fun b(): MediaType? {
        return requestBody.b()
    }

    override fun a(): Long {
        return -1 // We don't know the compressed length in advance!
    }

    override fun i(sink: BufferedSink) {
        Okio.c(DeflaterSink(sink, Deflater())).use { deflateSink ->
            requestBody.i(deflateSink)
        }
    }
}
