package mapping

import com.flipboard.networking.flap.data.FlapResult
import network.ApiResult
import network.NetworkError
import network.NetworkResult
import java.io.IOException

/**
 * Turns the [ApiResult]s of the content API into what the repositories use: a [NetworkResult],
 * the body itself, or the server's [FlapResult] status.
 */
object ResponseMapper {

    /** Whether [throwable] means the server could not be reached. */
    fun isNetworkException(throwable: Throwable?): Boolean = throwable is IOException

    /** The [NetworkError] a failed call stands for. */
    fun toNetworkError(result: ApiResult.Error<*>): NetworkError = when {
        result.code > 0 -> NetworkError.Http(result.code)
        isNetworkException(result.error) -> NetworkError.Connection
        else -> NetworkError.Unknown
    }

    /**
     * The data of a successful call, transformed by [transform]. A body that is a [FlapResult] whose
     * success flag is false counts as a failure.
     */
    fun <T, R> toNetworkResult(result: ApiResult<T, *>, transform: (T) -> R): NetworkResult<R> =
        when (result) {
            is ApiResult.Success -> {
                val body = result.value
                if (body is FlapResult && !body.success) {
                    NetworkResult.Error(NetworkError.Generic(), body.code, body.errormessage ?: body.displaymessage ?: body.message)
                } else {
                    NetworkResult.Success(transform(body))
                }
            }
            is ApiResult.Error -> NetworkResult.Error(toNetworkError(result), result.code, result.error?.message)
        }

    fun <T> toNetworkResult(result: ApiResult<T, *>): NetworkResult<T> = toNetworkResult(result) { it }

    /** Same as [toNetworkResult] with a transform. */
    fun <T, R> toResult(result: ApiResult<T, *>, transform: (T) -> R): NetworkResult<R> = toNetworkResult(result, transform)

    /** Same as [toNetworkResult] with a transform. */
    fun <T, R> map(result: ApiResult<T, *>, mapper: (T) -> R): NetworkResult<R> = toNetworkResult(result, mapper)

    /** The body of a successful call, or null. */
    fun <T> map(result: ApiResult<T, *>): T? = (result as? ApiResult.Success)?.value

    /**
     * The server status of a call: the body when it is a [FlapResult], or a failed result carrying
     * the error's message and status code. Null for a successful body that is no [FlapResult].
     */
    fun toFlapResult(result: ApiResult<*, *>): FlapResult? = when (result) {
        is ApiResult.Success -> result.value as? FlapResult
        is ApiResult.Error -> FlapResult(
            success = false,
            code = result.code,
            message = result.error?.message,
            errormessage = result.error?.message,
        )
    }
}

/**
 * The data of a successful call, transformed by [transform]; a null from [transform] (nothing usable
 * in the body) counts as a failure, as do the failures of [ResponseMapper.toNetworkResult].
 */
fun <T, R> ApiResult<T, *>.map(transform: (T) -> R?): NetworkResult<R> =
    when (val result = ResponseMapper.toNetworkResult(this, transform)) {
        is NetworkResult.Success -> result.data?.let { NetworkResult.Success(it) }
            ?: NetworkResult.Error(NetworkError.Generic(), message = "empty result")
        is NetworkResult.Error -> NetworkResult.Error(result.error, result.code, result.message)
    }

/** Same as [map], where an exception thrown by [transform] also counts as a failure. */
fun <T, R> ApiResult<T, *>.mapCatching(transform: (T) -> R?): NetworkResult<R> =
    try {
        map(transform)
    } catch (e: Exception) {
        NetworkResult.Error(NetworkError.Unknown, message = e.message)
    }
