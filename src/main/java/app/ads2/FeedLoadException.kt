/*
 * Wraps a feed-load failure, with a possibly null cause, and an ErrorType whose errorString is a
 * short code, e.g. "server_timeout".
 */
package app.ads2

class FeedLoadException(val errorType: ErrorType, val exception: Throwable?) :
    RuntimeException(exception) {

    enum class ErrorType(val errorString: String) {
        LOCATION_RETRIEVAL_TIMEOUT("client_gps_timeout"),
        LOCATION_RETRIEVAL_ERROR("client_gps_error"),
        LOCAL_TOPIC_ERROR("server_error"),
        LOCAL_TOPIC_TIMEOUT("server_timeout")
    }
}
