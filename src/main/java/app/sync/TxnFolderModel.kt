/*
 * Limits file notifications to the files of one TxnFolder. subscribeFiles2 remembers the folder,
 * subscribes the base model to its underlying folder, and answers the caller straight from the
 * folder's subFiles. accepts then passes only BinderFile entities equal to one of those subFiles.
 */
package app.sync

import com.belrazo.util.Log
import app.model.Board
import app.model.BinderEntity
import app.model.BinderFile
import app.model.Folder
import app.model.Page
import app.model.TxnFolder
import app.meet3.BinderService
import app.meet3.ResultCallback

class TxnFolderModel constructor(binder: Board, listener: BinderService.BinderEventListener?)
    : FolderModel(binder, listener) {
    /**
     * Assigned only when subscribeFiles2 receives a TxnFolder. accepts reads it, so no update may
     * be filtered before that happens.
     */
    private lateinit var currentFolder: TxnFolder

    override fun accepts(entity: BinderEntity): Boolean {
        if (entity is BinderFile) {
            return currentFolder.subFiles.any { it == entity }
        }
        return false
    }

    override fun subscribeFiles2(parent: Folder?, callback: ResultCallback<List<BinderEntity>>?) {
        Log.d("TxnFolderModel", "subscribePages: ")
        if (parent is TxnFolder) {
            currentFolder = parent
            // The null callback keeps the base model's list result from reaching the caller. Only
            // listener events come from this subscription.
            super.subscribeFiles2(parent.folder, null)
        }

        if (parent != null) {
            // The caller gets a new list of the folder's subFiles at once. This also happens for a
            // non-TxnFolder parent, where no subscription is started.
            callback?.onSuccess(parent.subFiles.map { it })
        } else {
            callback?.onSuccess(emptyList())
        }
    }

    override fun subscribePages2(folder: Folder?, callback: ResultCallback<List<Page>>?) {
        TODO("Not supported")
    }
}
