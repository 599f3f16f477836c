/*
 * Decides how a load result reaches a drawable target. The factory uses the default transition for
 * results that are not p_2 and for p_2 results whose c() is d_2.MEMORY_CACHE. Otherwise it builds
 * a crossfade, which wraps the target's current drawable and the result's a() in an a_2 over
 * durationMillis. transition() hands that drawable to onSuccess for p_2 or onError for e_2; other
 * result types reach neither.
 */
package app.transition

import b2.a_2
import i2.e_2
import i2.i_2
import i2.p_2
import z1.d_2

internal class CrossfadeTransition(
        private val target: DrawableTarget,
        private val result: i_2,
        private val durationMillis: Int,
        private val preferExactIntrinsicSize: Boolean
) : Transition {

    init {
        require(durationMillis > 0) { "durationMillis must be > 0." }
    }

    override fun transition() {

            val drawable = a_2(
                    target.drawable,
                    result.a(),
                    result.b().J(),
                    durationMillis,
                    result !is p_2 || !result.d(),
                    preferExactIntrinsicSize
            )

            if (result is p_2) target.onSuccess(drawable)
            else if (result is e_2) target.onError(drawable)

    }

    class CrossfadeFactory constructor(private val durationMillis: Int = 100,
                                       private val preferExactIntrinsicSize: Boolean = false
    ) : Transition.Factory {

        init {
            require(durationMillis > 0) { "durationMillis must be > 0." }
        }

        override fun create(target: DrawableTarget, result: i_2): Transition {
            if (result is p_2) {
                val dataSource = result.c()
                // Results served from d_2.MEMORY_CACHE skip the crossfade and use the default
                // transition.
                if (dataSource == d_2.MEMORY_CACHE) {
                    return Transition.Factory.DEFAULT.create(target, result)
                } else {
                    return CrossfadeTransition(target, result,
                            durationMillis, preferExactIntrinsicSize)
                }
            } else {
                return Transition.Factory.DEFAULT.create(target, result)
            }
        }

        override fun equals(other: Any?): Boolean {
            return this === other || other is CrossfadeFactory &&
                    durationMillis == other.durationMillis &&
                    preferExactIntrinsicSize == other.preferExactIntrinsicSize
        }

        /**
         * Matches equals: with defaults, 31 * 100 + false.hashCode() = 3100 + 1237 = 4337.
         */
        override fun hashCode(): Int {
            var result = durationMillis
            result = 31 * result + preferExactIntrinsicSize.hashCode()
            return result
        }
    }

}
