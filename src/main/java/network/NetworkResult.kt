package network

/**
 * The outcome of a content-API call as the repositories hand it on: the data, or the failure with
 * its kind, its HTTP status code (-1 when there was no response) and a message.
 */
sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>() {
        /** The data (same as [data]). */
        val value: T
            get() = data
    }

    data class Error<T>(
        val error: NetworkError,
        val code: Int = -1,
        val message: String? = null,
    ) : NetworkResult<T>()
}

/** Why a content-API call failed. */
sealed class NetworkError {
    /** The request could not reach the server (no connection, timeout). */
    object Connection : NetworkError()

    /** The server answered with an error status. */
    class Http(val code: Int) : NetworkError()

    /** The server answered but reported a failure, or the result could not be used. */
    class Generic : NetworkError()

    /** Anything else (decoding errors, unexpected exceptions). */
    object Unknown : NetworkError()
}
