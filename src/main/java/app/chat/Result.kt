package app.chat

import java.io.IOException

/**
 * What a support-chat repository flow emits: a failure, an outcome (data or nothing), or an
 * interim state (idle while working, or data loaded ahead of the final answer).
 */
sealed class Result<out T> {

    sealed class Failure : Result<Nothing>() {
        abstract val error: Throwable

        data class IoFailure(override val error: IOException) : Failure()

        data class ThrowableFailure(override val error: Throwable) : Failure()
    }

    sealed class Outcome<out T> : Result<T>() {
        data class Data<out T>(val value: T) : Outcome<T>()

        object None : Outcome<Nothing>()
    }

    sealed class State<out T> : Result<T>() {
        object Idle : State<Nothing>()

        data class Loaded<out T>(val value: T) : State<T>()
    }
}
