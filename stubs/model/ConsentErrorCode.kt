// A stand-in for the Sourcepoint consent library's error codes (no registry serves the library) and
// the error that carries one.
package model

enum class ConsentErrorCode(val code: String) {
    GET_MSG_ERROR("sp_metric_get_messages_error"),
}

class ConsentErrorException(val errorCode: ConsentErrorCode) : RuntimeException(errorCode.code)
