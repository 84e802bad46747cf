/*
 * Thin helpers that send a message to java.util.logging at FINE, INFO, WARNING or SEVERE, under a
 * logger named after the receiver's simple class name. A null message is logged as an empty
 * string.
 */
package app.util3

import java.util.logging.Level
import java.util.logging.Logger

private val Any.logger get() = Logger.getLogger(this::class.java.simpleName)

fun Any.logDebug(message: String?) {
    logger.log(Level.FINE, message ?: "")
}

fun Any.logInfo(message: String?) {
    logger.log(Level.INFO, message ?: "")
}

fun Any.logWarning(message: String?) {
    logger.log(Level.WARNING, message ?: "")
}

fun Any.logError(message: String?) {
    logger.log(Level.SEVERE, message ?: "")
}

/** Logs [message] under the class name of [caller]. */
@JvmName("logDebugFor")
fun logDebug(caller: Any?, message: String?) {
    (caller ?: Unit).logDebug(message)
}

/**
 * JvmName keeps these functions from clashing with the extensions above, which compile to the same
 * static signature. A null caller falls back to Unit, so the record goes to Unit's logger.
 */
@JvmName("logInfoFor")
fun logInfo(caller: Any?, message: String?) {
    (caller ?: Unit).logInfo(message)
}

@JvmName("logWarningFor")
fun logWarning(caller: Any?, message: String?) {
    (caller ?: Unit).logWarning(message)
}

@JvmName("logErrorFor")
fun logError(caller: Any?, message: String?) {
    (caller ?: Unit).logError(message)
}
