package app.dispatch

sealed class Either<out R> {
    data class Left(val t: Throwable) : Either<Nothing>()
    data class Right<out R>(val r: R) : Either<R>()
}
