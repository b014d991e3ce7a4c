/*
 * Builds a BinderSharingViewModel for one binder id whatever class is requested, so the unchecked
 * cast is correct only when that view model type is asked for.
 */
package app.sharing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BinderViewModelFactory(private val binderId: String) : ViewModelProvider.Factory {

  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    return BinderSharingViewModel(binderId) as T
  }
}
