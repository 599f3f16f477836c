/*
 * Contract for applying a load result to a drawable target; factories create one per target and
 * result, with DrawableFactory as the shared default.
 */
package app.transition

import i2.i_2

interface Transition {

    fun transition()

    interface Factory {

        fun create(target: DrawableTarget, result: i_2): Transition

        companion object {

            @JvmField
            val DEFAULT: Factory = DrawableTransition.DrawableFactory()
        }
    }

}
