/*
 * Runs the block on a fresh NavOptionsBuilder, then builds its options.
 */
package navigation

inline fun navOptions(optionsBuilder: NavOptionsBuilder.() -> Unit): NavOptions {
    val builder = NavOptionsBuilder()
    builder.optionsBuilder()
    return builder.build()
}
