/*
 * Groups suspend callbacks that show state and effects and supply actions.
 */
package app.mvi

class StoreDefinition<STATE, ACTION, EFFECT>(
    val showState: suspend (STATE) -> ACTION?,
    val showEffect: suspend (EFFECT) -> Any?,
    val source: suspend () -> ACTION
)
