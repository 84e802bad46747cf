package flipboard.service

import gu.f_2
import gu.i_2
import gu.m0_2

import java.util.zip.Deflater

import st.c0_2
import st.x_2

class DeflateRequestBody(private val requestBody: c0_2) : c0_2() {
    override fun b(): x_2? {
        return requestBody.b()
    }

    override fun a(): Long {
        return -1 // We don't know the compressed length in advance!
    }

    override fun i(sink: f_2) {
        m0_2.c(i_2(sink, Deflater())).use { deflateSink ->
            requestBody.i(deflateSink)
        }
    }
}
