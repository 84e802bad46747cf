package flipboard.service

import ku.Response
import ro.Consumer
import st.ResponseBody

internal object HeaderVerifier : Consumer<Response<ResponseBody>> {
    override fun accept(response: Response<ResponseBody>) = response.headers().names().let {
        if (!it.contains("X-Flipboard-Server") && !it.contains("x-amz-meta-flipboard")) {
            throw IllegalStateException("Response does not have Nimbus headers, must have been captured by a login screen on the network")
        }
    }
}
