package flipboard.service

import ku.Call
import ku.Response
import ro.Function
import st.ResponseBody

internal object BodyExtractor : Function<Call<ResponseBody>, Response<ResponseBody>> {
    override fun apply(call: Call<ResponseBody>): Response<ResponseBody> = call.execute()
}
