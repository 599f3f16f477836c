/*
 * Pairs an initial state with a list of input sources. fromSource wraps one suspend function as
 * the only source, and createStore applies a builder block to a Builder before build turns its
 * state and sources into a StateMachine.
 */
package app.mvi

class StateMachine<STATE, INPUT>(
    val state: STATE,
    val sources: List<PairingMessages<INPUT>>
) {

    companion object {
        fun <STATE, INPUT> fromSource(state: STATE, source: suspend () -> INPUT) = StateMachine(
            state,
            listOf(
                PairingMessages.RegistrationError.SuspendSource(source)
            )
        )

        fun <STATE, INPUT> createStore(
            state: STATE,
            builder: Builder<STATE, INPUT>.() -> Unit
        ) = Builder<STATE, INPUT>(state).apply(builder).build()
    }

    class Builder<STATE, INPUT> internal constructor(
        internal val state: STATE,
        internal val sources: MutableList<PairingMessages<INPUT>> = mutableListOf()
    ) {
        fun build() = StateMachine(state, sources)
    }
}
