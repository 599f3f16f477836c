/*
 * Default transition: passes the result's a() straight to the target, calling onSuccess for p_2
 * and onError for e_2, and calls neither for other result types. Its factory holds no state, so
 * all instances compare equal and share a class-based hash.
 */
package app.transition

import i2.e_2
import i2.i_2
import i2.p_2

internal class DrawableTransition(
        private val target: DrawableTarget,
        private val result: i_2
) : Transition {

    override fun transition() {
            if (result is p_2) target.onSuccess(result.a())
            else if (result is e_2) target.onError(result.a())

    }

    class DrawableFactory : Transition.Factory {

        override fun create(target: DrawableTarget, result: i_2): Transition {
            return DrawableTransition(target, result)
        }

        override fun equals(other: Any?): Boolean {
            return other is DrawableFactory
        }

        override fun hashCode(): Int {
            return DrawableFactory::class.java.hashCode()
        }
    }

}
