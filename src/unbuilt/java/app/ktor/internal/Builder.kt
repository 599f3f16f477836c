/*
 * Runs block on a fresh ValuesBuilder and returns the Values it builds.
 */
package app.ktor.internal

import app.values.Values
import app.values.ValuesBuilder

internal inline fun build(block: ValuesBuilder.() -> Unit): Values = ValuesBuilder().apply(block).build()
