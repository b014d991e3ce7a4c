/*
 * An application-scoped Android ViewModel holding a private LiveData slot for a LoadResult and an
 * insertion-ordered attribute map.
 */
package api.oauth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.resource.LoadResult

class EventViewModel(application: Application) : AndroidViewModel(application) {
    private val resultLiveData = MutableLiveData<LoadResult<Any>>()
    private val attributes: MutableMap<String, Any> = LinkedHashMap()
}
