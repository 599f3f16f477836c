/*
 * Turns a Result from a data call into a new ScreenLoadState in the shared flow, and hands data
 * values to a caller block. Failures mark the screen offline, an Outcome ends loading, and a State
 * keeps it loading. The block runs after the state write for Data but before it for Loaded, and a
 * Loaded value reaches it only when isUserPrimary is set.
 */
package app.screenstate

import app.chat.Result
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * successBlock is invoked only for Data and Loaded results; because it is suspend, control returns
 * only after the block finishes.
 */
suspend fun <T> control(
    result: Result<T>,
    state: MutableStateFlow<ScreenLoadState>,
    successBlock: suspend (data: T) -> Unit
) {
    when (result) {
        is Result.Failure -> when (result) {
            is Result.Failure.IoFailure -> {
                // Both failure kinds produce the same state: offline, with the error's message and
                // code 404, so the state alone cannot tell them apart.
                state.update {
                    it.copy(
                        isLoading = false,
                        isOffline = true,
                        isEmpty = false,
                        errorMessage = result.error.message,
                        errorCode = 404,
                        isPageRefreshing = false
                    )
                }
            }
            is Result.Failure.ThrowableFailure -> {
                state.update {
                    it.copy(
                        isLoading = false,
                        isOffline = true,
                        isEmpty = false,
                        errorMessage = result.error.message,
                        errorCode = 404,
                        isPageRefreshing = false
                    )
                }
            }
        }
        is Result.Outcome -> when (result) {
            is Result.Outcome.Data -> {
                // The state is written before successBlock runs, so collectors see loading
                // finished and errors cleared before the block handles the value.
                state.update {
                    it.copy(
                        isLoading = false,
                        isOffline = false,
                        isEmpty = false,
                        errorMessage = null,
                        errorCode = null
                    )
                }
                successBlock(result.value)
            }
            is Result.Outcome.None -> {
                state.update {
                    it.copy(
                        isLoading = false,
                        isOffline = false,
                        isEmpty = true,
                        errorMessage = null,
                        errorCode = null,
                        isPageRefreshing = false
                    )
                }
            }
        }
        is Result.State -> when (result) {
            is Result.State.Loaded -> {
                // isUserPrimary is read here but never written by control. For example, with it
                // false, a Loaded result skips the block and only sets isLoading to true.
                if (state.value.isUserPrimary) {
                    successBlock(result.value)
                }
                state.update {
                    it.copy(
                        isLoading = true,
                        isOffline = false,
                        isEmpty = false,
                        errorMessage = null,
                        errorCode = null
                    )
                }
            }
            is Result.State.Idle -> {
                // Idle is the only branch that sets isLoading and isEmpty together.
                state.update {
                    it.copy(
                        isLoading = true,
                        isOffline = false,
                        isEmpty = true,
                        errorMessage = null,
                        errorCode = null
                    )
                }
            }
        }
    }
}
