package logging

/** Reports a handled failure with extra context (the comment repositories take one). */
interface CrashLogger {
    fun logException(throwable: Throwable, message: String?)

    /** Same as [logException]. */
    fun log(throwable: Throwable, message: String?) = logException(throwable, message)
}
