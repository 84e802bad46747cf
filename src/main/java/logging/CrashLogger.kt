package logging

/** Reports a caught exception, with a note, to crash reporting. */
interface CrashLogger {
    fun logException(throwable: Throwable, message: String?)

    fun log(throwable: Throwable, message: String?) = logException(throwable, message)
}
