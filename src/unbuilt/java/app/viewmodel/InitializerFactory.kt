/*
 * Creates view models by finding initializers whose class equals modelClass exactly; subclasses do
 * not match.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {

    // The library's factory call, with no extras.
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, CreationExtras.Empty)

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var vm: ViewModel?  = null
        // Every matching entry is invoked, so with duplicates the last one's result is returned.
        initializers.forEach {
            if(it.clazz == modelClass) {
                vm = it.initializer.invoke(extras) as? ViewModel
            }
        }

            // With no matching initializer, creation fails with IllegalArgumentException naming
            // the class.
            if(vm != null) {
                @Suppress("UNCHECKED_CAST")
                return vm as T
        } else {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
    }
}
