/*
 * Collects class-and-lambda initializers in registration order and builds a factory from an array
 * copy of them. Duplicates for one class are kept; the factory runs each of them and keeps the
 * last result.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        initializers += ViewModelInitializer(clazz.java, initializer)
    }

    fun  build(): ViewModelProvider.Factory {
        return InitializerFactory(*initializers.toTypedArray())
    }
}
