/*
 * Writable extras: the constructor copies the given extras' entries into its own map, so later set
 * calls leave the source unchanged.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {

    init {
        getExtras().putAll(initialExtras.getExtras())
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return getExtras()[key] as T?
    }

    operator fun <T> set(key: Key<T>, t: T) {
        getExtras()[key] = t
    }
}
