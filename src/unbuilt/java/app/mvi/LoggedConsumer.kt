/*
 * Wraps a consumer so each value reaches log before origin.
 */
package app.mvi

class LoggedConsumer<T>(private val origin: (T) -> Unit, private val log: (T) -> Unit) :
    (T) -> Unit {

    override fun invoke(t: T) {
        log(t)
        origin(t)
    }
}
