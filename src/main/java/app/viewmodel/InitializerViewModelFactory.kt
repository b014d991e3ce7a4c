/*
 * Builds ViewModels by finding, among the initializers passed in, the one registered for the exact
 * requested class and calling its lambda with the creation extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModelProvider

/** Implementation of [ViewModelProvider.Factory] that returns instances created by the factory functions via [initializers]. */
internal class InitializerViewModelFactory(
    vararg initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    private val initializers = initializers

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null

        for (f in initializers) {
            // Matching uses class equality, so sub- or superclass entries are skipped; with
            // duplicates the last match wins, since the loop never stops early.
            if (f.viewModelClass == modelClass) {
                @Suppress("UNCHECKED_CAST") val model = f.initializer(extras) as? T
                viewModel = model
            }
        }

        return viewModel
            ?: throw IllegalArgumentException(
                "No initializer set for given class ${modelClass.name}"
            )
    }
}
