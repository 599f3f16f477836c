/*
 * Immutable navigation settings: single-top launch, state restore, a pop-up-to target with
 * inclusive and save-state flags, and four animation resource ids. Callers chain Builder setters,
 * each returning the same Builder, then call build, which picks the route constructor when a route
 * was set and the id constructor otherwise. A route target becomes an id by hashing, so equality
 * and hashing cover both the id and the kept route.
 */
package navigation

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes

class NavOptions internal constructor(
    val singleTop: Boolean,
    val restoreState: Boolean,
    val popUpToId: Int,
    val popUpToInclusive: Boolean,
    val popUpToSaveState: Boolean,
    @AnimRes @AnimatorRes val enterAnim: Int,
    @AnimRes @AnimatorRes val exitAnim: Int,
    @AnimRes @AnimatorRes val popEnterAnim: Int,
    @AnimRes @AnimatorRes val popExitAnim: Int,
) {
    /**
     * Stays null with the primary constructor; only the route constructor fills it, so options
     * with the same id but only one built from a route are not equal.
     */
    private var popUpToRoute: String? = null

    /**
     * Derives popUpToId from the hashCode of the route with a fixed prefix, so the same route
     * always maps to the same id; colliding routes are still told apart in equals by the stored
     * route.
     */
    constructor(
        singleTop: Boolean,
        restoreState: Boolean,
        popUpToRoute: String,
        popUpToInclusive: Boolean,
        popUpToSaveState: Boolean,
        @AnimRes @AnimatorRes enterAnim: Int,
        @AnimRes @AnimatorRes exitAnim: Int,
        @AnimRes @AnimatorRes popEnterAnim: Int,
        @AnimRes @AnimatorRes popExitAnim: Int,
    ) : this(
        singleTop, restoreState, ("android-app://androidx.navigation/$popUpToRoute").hashCode(),
        popUpToInclusive, popUpToSaveState, enterAnim, exitAnim, popEnterAnim, popExitAnim
    ) {
        this.popUpToRoute = popUpToRoute
    }

    class Builder {
        private var singleTop = false
        private var restoreState = false
        /**
         * -1 marks no pop-up-to target; the animation fields below also start at -1.
         */
        private var popUpToId: Int = -1
        private var popUpToRoute: String? = null
        private var popUpToInclusive = false
        private var popUpToSaveState = false

        @AnimRes
        @AnimatorRes
        private var enterAnim: Int = -1

        @AnimRes
        @AnimatorRes
        private var exitAnim: Int = -1

        @AnimRes
        @AnimatorRes
        private var popEnterAnim: Int = -1

        @AnimRes
        @AnimatorRes
        private var popExitAnim: Int = -1


        /**
         * A set route takes precedence and popUpToId is replaced by the route's hash; only with no
         * route does the stored id, possibly -1, pass through unchanged.
         */
        fun build(): NavOptions {
            return popUpToRoute?.let {
                NavOptions(
                    singleTop,
                    restoreState,
                    it,
                    popUpToInclusive,
                    popUpToSaveState,
                    enterAnim,
                    exitAnim,
                    popEnterAnim,
                    popExitAnim
                )
            }
                ?: NavOptions(
                    singleTop,
                    restoreState,
                    popUpToId,
                    popUpToInclusive,
                    popUpToSaveState,
                    enterAnim,
                    exitAnim,
                    popEnterAnim,
                    popExitAnim
                )
        }

        fun setLaunchSingleTop(singleTop: Boolean): Builder {
            this.singleTop = singleTop
            return this
        }

        fun setRestoreState(restoreState: Boolean): Builder {
            this.restoreState = restoreState
            return this
        }

        /**
         * Picking an id clears any earlier route, so the last setPopUpTo call wins whichever
         * overload it was; saveState defaults to false only here.
         */
        fun setPopUpTo(destinationId: Int, inclusive: Boolean, saveState: Boolean = false): Builder {
            popUpToId = destinationId
            popUpToRoute = null
            popUpToInclusive = inclusive
            popUpToSaveState = saveState
            return this
        }

        fun setPopUpTo(route: String, inclusive: Boolean, saveState: Boolean): Builder {
            popUpToRoute = route
            popUpToId = -1
            popUpToInclusive = inclusive
            popUpToSaveState = saveState
            return this
        }


        fun setEnterAnim(@AnimRes @AnimatorRes enterAnim: Int): Builder {
            this.enterAnim = enterAnim
            return this
        }

        fun setExitAnim(@AnimRes @AnimatorRes exitAnim: Int): Builder {
            this.exitAnim = exitAnim
            return this
        }

        fun setPopEnterAnim(@AnimRes @AnimatorRes popEnterAnim: Int): Builder {
            this.popEnterAnim = popEnterAnim
            return this
        }

        fun setPopExitAnim(@AnimRes @AnimatorRes popExitAnim: Int): Builder {
            this.popExitAnim = popExitAnim
            return this
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as NavOptions
        if (singleTop != other.singleTop) return false
        if (restoreState != other.restoreState) return false
        if (popUpToId != other.popUpToId) return false
        if (popUpToRoute != other.popUpToRoute) return false
        if (popUpToInclusive != other.popUpToInclusive) return false
        if (popUpToSaveState != other.popUpToSaveState) return false
        if (enterAnim != other.enterAnim) return false
        if (exitAnim != other.exitAnim) return false
        if (popEnterAnim != other.popEnterAnim) return false
        if (popExitAnim != other.popExitAnim) return false
        return true
    }

    /**
     * Folds the fields equals checks with multiplier 31, booleans as 1 or 0 and a null route as 0,
     * so equal options hash equally; e.g. singleTop and restoreState both true give 1, then
     * 31*1+1=32. Int overflow wraps silently.
     */
    override fun hashCode(): Int {
        var result = if (singleTop) 1 else 0
        result = 31 * result + (if (restoreState) 1 else 0)
        result = 31 * result + popUpToId
        result = 31 * result + (popUpToRoute?.hashCode() ?: 0)
        result = 31 * result + (if (popUpToInclusive) 1 else 0)
        result = 31 * result + (if (popUpToSaveState) 1 else 0)
        result = 31 * result + enterAnim
        result = 31 * result + exitAnim
        result = 31 * result + popEnterAnim
        result = 31 * result + popExitAnim
        return result
    }
}
