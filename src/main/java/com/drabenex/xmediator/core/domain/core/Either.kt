package com.drabenex.xmediator.core.domain.core

/**
 * The result of a core or adapter operation: an [Error] or a [Success]. Covariant in both sides, so
 * an `Either<AdapterLoadError.InvalidConfiguration, X>` is an `Either<AdapterLoadError, X>`.
 */
sealed class Either<out L, out R> {
    data class Error<out L>(val error: L) : Either<L, Nothing>()
    data class Success<out R>(val value: R) : Either<Nothing, R>()
}

fun <L> error(error: L): Either<L, Nothing> = Either.Error(error)

fun <R> success(value: R): Either<Nothing, R> = Either.Success(value)

// The extension forms have the same JVM signature as the functions above, hence their own names.
@JvmName("asError")
fun <L> L.error(): Either<L, Nothing> = Either.Error(this)

@JvmName("asSuccess")
fun <R> R.success(): Either<Nothing, R> = Either.Success(this)

/** Transforms a success value; an error passes through unchanged. */
inline fun <L, R, T> Either<L, R>.map(transform: (R) -> T): Either<L, T> = when (this) {
    is Either.Error -> this
    is Either.Success -> Either.Success(transform(value))
}
