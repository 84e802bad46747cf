/*
 * Retrofit asks the factory about each service method; for a suspend function it asks about
 * `Call<ApiResult<S, E>>`. The factory answers with an adapter that tells Retrofit to decode the
 * body as S and wraps each call in ApiResultCall. ApiResultCall reports every outcome as a
 * successful Response holding an ApiResult, so awaiting callers get a value instead of an
 * exception from failed requests. Cancel, clone and request queries pass through to the wrapped
 * call.
 */
package network

import okhttp3.Request
import okhttp3.ResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets API interfaces return [ApiResult] (from suspend functions): every call completes with a
 * Success holding the decoded body, or an Error holding the exception or the decoded error body.
 */
class ApiResultCallAdapterFactory : CallAdapter.Factory() {

    /**
     * Returning null for any other return type makes Retrofit try the next adapter factory.
     */
    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        // For `Call<ApiResult<Item, Err>>`, resultType is `ApiResult<Item, Err>`, successType is
        // Item and errorType is Err.
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != ApiResult::class.java || resultType !is ParameterizedType) return null
        val successType = getParameterUpperBound(0, resultType)
        val errorType = getParameterUpperBound(1, resultType)
        // The error converter is looked up here, so a missing converter for E makes Retrofit fail
        // when it first parses the service method, not on the first failed call.
        val errorConverter = retrofit.nextResponseBodyConverter<Any>(null, errorType, annotations)
        return ApiResultCallAdapter<Any, Any>(successType, errorConverter)
    }

    private class ApiResultCallAdapter<T : Any, E : Any>(
        private val successType: Type,
        private val errorConverter: Converter<ResponseBody, E>,
    ) : CallAdapter<T, Call<ApiResult<T, E>>> {
        /**
         * Makes Retrofit decode the body as S; the ApiResult wrapping happens in toResult.
         */
        override fun responseType(): Type = successType

        override fun adapt(call: Call<T>): Call<ApiResult<T, E>> = ApiResultCall(call, errorConverter)
    }

    private class ApiResultCall<T : Any, E : Any>(
        private val delegate: Call<T>,
        private val errorConverter: Converter<ResponseBody, E>,
    ) : Call<ApiResult<T, E>> {

        override fun enqueue(callback: Callback<ApiResult<T, E>>) {
            delegate.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) {
                    // Both branches answer through onResponse, so transport and decoding failures
                    // reach the caller as an Error with code -1.
                    callback.onResponse(this@ApiResultCall, Response.success(toResult(response)))
                }

                override fun onFailure(call: Call<T>, t: Throwable) {
                    callback.onResponse(this@ApiResultCall, Response.success(ApiResult.Error(error = t)))
                }
            })
        }

        /**
         * Only IOException is turned into an Error here; any other exception thrown by execute
         * propagates.
         */
        override fun execute(): Response<ApiResult<T, E>> = try {
            Response.success(toResult(delegate.execute()))
        } catch (e: IOException) {
            Response.success(ApiResult.Error(error = e))
        }

        private fun toResult(response: Response<T>): ApiResult<T, E> {
            val body = response.body()
            if (response.isSuccessful) {
                // A successful status with no body, such as a 204, becomes an Error that carries
                // that status code.
                return if (body != null) ApiResult.Success(body)
                else ApiResult.Error(error = IOException("Empty response body"), code = response.code())
            }
            // If the error body cannot be decoded, errorBody is null, but the result is still an
            // Error with the HttpException and the status code.
            val errorBody = response.errorBody()?.let { raw ->
                try {
                    errorConverter.convert(raw)
                } catch (e: Exception) {
                    null
                }
            }
            return ApiResult.Error(error = retrofit2.HttpException(response), errorBody = errorBody, code = response.code())
        }

        /**
         * A Call can run only once, so a clone wraps a fresh clone of the wrapped call.
         */
        override fun clone(): Call<ApiResult<T, E>> = ApiResultCall(delegate.clone(), errorConverter)

        override fun isExecuted(): Boolean = delegate.isExecuted

        override fun cancel() = delegate.cancel()

        override fun isCanceled(): Boolean = delegate.isCanceled

        override fun request(): Request = delegate.request()

        override fun timeout(): Timeout = delegate.timeout()
    }
}
