package navigation

import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes
import androidx.annotation.IdRes

class NavOptionsBuilder {
    private val builder = NavOptions.Builder()

    /**
     * Copied into the wrapped builder only when build runs.
     */
    @set:Suppress("EXPERIMENTAL_PARAMETER_ANNOTATION")
    @setparam:Suppress("EXPERIMENTAL_PARAMETER_ANNOTATION")
    /**
     *  Whether this navigation action should launch as single-top (i.e., there will only be
     *  one copy of this destination at the top of the back stack).
     */
    var launchSingleTop = false

    @set:Suppress("EXPERIMENTAL_PARAMETER_ANNOTATION")
    @setparam:Suppress("EXPERIMENTAL_PARAMETER_ANNOTATION")
    /**
     * Whether this navigation action should restore any state previously saved by
     * PopUpToBuilder.saveState or the popUpToSaveState attribute.
     */
    var restoreState = false

    /**
     * The destination to pop up to. Setting it resets [popUpToInclusive].
     */
    @set:IdRes
    @setparam:IdRes
    var popUpToId = -1
        set(value) {
            // Changing the target drops an inclusive flag that was set for the previous target.
            field = value
            popUpToInclusive = false
        }

    private var popUpToRoute: String? = null
        set(value) {
            // A null route leaves the current value unchanged.
            if (value != null) {
                // A blank route fails here with IllegalArgumentException.
                require(!value.isBlank()) {
                    "Cannot pop up to an empty route"
                }
                field = value
                popUpToInclusive = false
            }
        }

    /**
     * Provides in-place configuration for custom navigation animations.
     *
     * The configured animations will be used for any navigation associated with this
     * NavOptions instance.
     */
    fun anim(animBuilder: AnimBuilder.() -> Unit) {
        // Each call takes all four values from a fresh AnimBuilder, so it replaces whatever an
        // earlier call set.
        val anim = AnimBuilder()
        anim.animBuilder()
        builder
            .setEnterAnim(anim.enterAnim)
            .setExitAnim(anim.exitAnim)
            .setPopEnterAnim(anim.popEnterAnim)
            .setPopExitAnim(anim.popExitAnim)
    }

    /**
     * The wrapped builder is reused, so every call rebuilds from the current property values. A
     * route, once set, wins over popUpToId.
     */
    fun build(): NavOptions {
        builder.setLaunchSingleTop(launchSingleTop)
        builder.setRestoreState(restoreState)
        popUpToRoute?.let { builder.setPopUpTo(it, popUpToInclusive, popUpToSaveState) }
            ?: builder.setPopUpTo(popUpToId, popUpToInclusive, popUpToSaveState)
        return builder.build()
    }

    /** Whether the `popUpToId` should be popped as well. Default is false. */
    var popUpToInclusive = false

    /** Whether the back stack and the state of all destinations between the current destination
     * and the [NavOptionsBuilder.popUpToId] should be saved for later restoration via
     * the [NavOptionsBuilder.restoreState] flag.
     */
    var popUpToSaveState = false

    /**
     * Specifies the destination that should be popped from the back stack as well as whether
     * the state of all destinations between the current destination and this destination should
     * be saved.
     *
     * @param destinationId destination to be popped
     * @param popUpToBuilder whether to pop the destination and its saved state
     */
    fun popUpTo(@IdRes destinationId: Int, popUpToBuilder: PopUpToBuilder.() -> Unit) {
        popUpToId = destinationId
        popUpToRoute = null
        val builder = PopUpToBuilder()
        popUpToBuilder.invoke(builder)
        // Assigned after popUpToId because that setter resets popUpToInclusive to false.
        popUpToInclusive = builder.inclusive
        popUpToSaveState = builder.saveState
    }
}

/**
 * Options for popping a destination from the back stack.
 */
class PopUpToBuilder {
    /** Whether the popUpTo destination should be popped from the back stack. */
    var inclusive: Boolean = false

    /** Whether the back stack and the state of all destinations popped should be saved. */
    var saveState: Boolean = false
}

/**
 * The animation resources of a navigation; -1 leaves an animation unset.
 */
class AnimBuilder {
    @AnimRes
    @AnimatorRes
    var enter = -1

    @AnimRes
    @AnimatorRes
    var exit = -1

    @AnimRes
    @AnimatorRes
    var popEnter = -1

    @AnimRes
    @AnimatorRes
    var popExit = -1

    internal val enterAnim get() = enter
    internal val exitAnim get() = exit
    internal val popEnterAnim get() = popEnter
    internal val popExitAnim get() = popExit
}
