/*
 * Base for keyed extras given to view-model initializers. Every instance owns a mutable map, but
 * subclasses decide how get reads it, and Empty's get always returns null.
 */
package app.viewmodel

abstract class CreationExtras internal constructor() {

    private val extras = mutableMapOf<Key<*>, Any?>()

    interface Key<T>

    abstract operator fun <T> get(key: Key<T>): T?

    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? {
            return null
        }
    }

    fun getExtras(): MutableMap<Key<*>, Any?> {
        return extras
    }
}
