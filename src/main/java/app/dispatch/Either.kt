/*
 * Holds either a failure Throwable (Left) or a success value (Right).
 */
package app.dispatch

sealed class Either<out R> {
    data class Left(val error: Throwable) : Either<Nothing>()
    data class Right<out R>(val value: R) : Either<R>()
}
