package network

/**
 * The outcome of a content-API call made through [ApiResultCallAdapterFactory]: the decoded body,
 * or the failure (a network/decoding error, or an HTTP error with its decoded error body).
 */
sealed class ApiResult<out T, out E> {
    data class Success<T>(val value: T) : ApiResult<T, Nothing>() {
        /** The decoded body (same as [value]). */
        val response: T
            get() = value
    }

    data class Error<E>(
        val error: Throwable? = null,
        val errorBody: E? = null,
        val code: Int = -1,
    ) : ApiResult<Nothing, E>()

    val isSuccess: Boolean
        get() = this is Success
}
