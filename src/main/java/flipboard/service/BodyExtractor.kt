/*
 * Runs a Retrofit call synchronously and returns its raw response, blocking whichever thread
 * applies it.
 */
package flipboard.service

import retrofit2.Call
import retrofit2.Response
import io.reactivex.rxjava3.functions.Function
import okhttp3.ResponseBody
internal object BodyExtractor : Function<Call<ResponseBody>, Response<ResponseBody>> {
    override fun apply(call: Call<ResponseBody>): Response<ResponseBody> = call.execute()
}
