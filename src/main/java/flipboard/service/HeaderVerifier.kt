/*
 * Rejects a response that has neither of two server-specific header names by throwing
 * IllegalStateException, which fails the stream. Either header alone is enough for the response to
 * pass.
 */
package flipboard.service

import retrofit2.Response
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.ResponseBody
internal object HeaderVerifier : Consumer<Response<ResponseBody>> {
    override fun accept(response: Response<ResponseBody>) = response.headers().names().let {
        if (!it.contains("X-Flipboard-Server") && !it.contains("x-amz-meta-flipboard")) {
            throw IllegalStateException("Response does not have Nimbus headers, must have been captured by a login screen on the network")
        }
    }
}
