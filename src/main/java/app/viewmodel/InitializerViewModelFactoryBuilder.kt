package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/** Builder to help to create Factory instances from lambdas to create ViewModels */
class InitializerViewModelFactoryBuilder {
    /**
     * Keeps insertion order, and that order reaches the factory unchanged.
     */
    private val initializers: MutableList<ViewModelInitializer<*>> = mutableListOf()

    /**
     * Builds [ViewModelProvider.Factory] instance with the configurations that were previously
     * provided with [addInitializer] method.
     */
    fun build(): ViewModelProvider.Factory {
        // Passes a snapshot array, so initializers added after build do not reach the returned
        // factory.
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }

    /**
     * Adds a [ViewModel] that should be created using [initializer] in the factory the builder is
     * building.
     *
     * @param clazz The class of ViewModel being initialized
     * @param initializer The lambda that creates the ViewModel
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T
    ) {
        // Stores the Java Class because the factory compares against Class objects, not KClass.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
}
