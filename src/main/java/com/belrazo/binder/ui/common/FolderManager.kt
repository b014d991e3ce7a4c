/*
 * Keeps two ordered maps for whichever binder folder is open, one for subfolders and one for
 * files, and reports changes to them through two optional listeners. openFolder clears both maps
 * and fills them. Most cases fill them asynchronously from FileManager subscriptions, and some
 * copy the folder's own file list directly. At root it also adds virtual sign folders and, when
 * legacy folders are off, a TxnFolder for each non-empty transaction list. After that, the binder,
 * signature and transaction-list callbacks registered in init keep the maps in step with incoming
 * events, and many of them are checked against currentFolder. enableLegacyFolders switches between
 * two models: a single aggregate "sign_folder" plus a hideable attachments folder, or per-document
 * sign folders plus transaction folders.
 */
package com.belrazo.binder.ui.common

import android.text.TextUtils
import com.belrazo.util.Log
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.BinderService
import app.meet3.FileManager
import app.meet3.ResultListener
import app.model.BinderItem
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.Folder
import app.model.Page
import app.model.SignFolder
import app.model.TxnFolder

/**
 * enableLegacyFolders picks one of two folder models for the whole life of the instance.
 * showSignFolders decides whether signatureFilesListener is registered at all and whether root
 * loading subscribes to signature files.
 */
class FolderManager(
    binder: Board,
    private val fileListener: AttachmentListener?,
    private val folderListener: ItemListener?,
    private val enableLegacyFolders: Boolean,
    private val showSignFolders: Boolean
) {
    /**
     * Used only when legacy folders are off: it loads transaction lists at root and delivers list
     * events to transactionListener.
     */
    private val interactor = BinderActionsFactory(binder)
    /**
     * Second FileManager, used only to subscribe to the transactions folder's files in
     * cacheFolderFiles. init sets it up only when legacy folders are off, which is also the only
     * mode that calls cacheFolderFiles.
     */
    private val subFileModel = FileManager()

    val folderModel = FileManager()

    /**
     * Keyed by folder id, or by the fixed key "sign_folder" for the legacy aggregate sign folder.
     * LinkedHashMap keeps first-insertion order, and putAll on an existing key replaces the value
     * without moving it.
     */
    val subFolderMap: MutableMap<String, Folder> = LinkedHashMap()
    /**
     * Holds both BinderItem and SignDocument values keyed by id. The legacy sign and attachments
     * logic treats an empty map as no files left.
     */
    val subFileMap: MutableMap<String, BinderItem> = LinkedHashMap()
    private var fileModelInitialized = false
    /**
     * Null means the root; nearly every callback compares against this to decide whether an event
     * concerns the open folder.
     */
    private var currentFolder: Folder? = null

    /**
     * Switches the open folder and starts loading its contents. Most results land in the maps
     * later through callbacks, so callers should not expect them to be filled when this returns.
     */
    fun openFolder(folder: Folder?) {
        currentFolder = folder

        // Clearing first keeps entries of the previously open folder from mixing with the new one.
        subFolderMap.clear()
        subFileMap.clear()

        if (folder != null) {
            // Example: a type 20 folder with legacy folders off is filled at once from
            // folder.subFiles through cacheFolderFiles. The same folder with legacy folders on is
            // subscribed like an ordinary folder.
            when (folder.folderType) {
                // attachments folder
                20 -> {
                    if (enableLegacyFolders) {
                        subscribeFolder(folder)
                    } else {
                        cacheFolderFiles(folder)
                    }
                }

                Folder.FOLDER_TYPE_ESIGN -> {
                    Log.d(TAG, "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=${enableLegacyFolders}")
                    if (enableLegacyFolders) {
                        // In legacy mode the e-sign folder's files come from the binder's
                        // signature document subscription rather than from the folder itself.
                        loadLegacySignatureFiles()
                    } else {
                        cacheFolderFiles(folder)
                    }
                }
                else -> subscribeFolder(folder)
            }
        }

        // Root is loaded through subscribeFolder with a null folder, which also brings in the sign
        // and transaction folders.
        if (folder == null) {
            subscribeFolder(folder)
        }
    }

    /**
     * Resetting fileModelInitialized keeps the guard in cacheFolderFiles from blocking a later
     * subscription.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        folderModel.release()
        subFileModel.release()
        fileModelInitialized = false
    }

    /**
     * Fills subFileMap with the binder's signature documents, skipping those whose status2 is 10.
     * A null result or an error leaves the map unchanged.
     */
    private fun loadLegacySignatureFiles() {
        folderModel.subscribeSignatureFiles2(object : ResultListener<List<SignDocument>?> {

            override fun onSuccess(result: List<SignDocument>?) {
                if (result != null) {
                    val filtered = result.filter { it.status2 != 10 }
                    subFileMap.putAll(filtered.associateBy { it.id })
                }
            }

            override fun onError2(errorCode: Int, message: String) {
            }
        })
    }

    /**
     * The folder object already carries its subFiles, so they are copied into subFileMap
     * immediately, without waiting for a callback.
     */
    private fun cacheFolderFiles(folder: Folder) {
        subFileMap.putAll(folder.subFiles.associateBy { it.id })

        // attachments folder
        if (folder.folderType == 20) {
            val txnFolder = folderModel.transactionsFolder
            txnFolder?.let {
                // Guards against subscribing subFileModel twice; only cleanup resets the flag.
                if (fileModelInitialized) {
                    Log.w(TAG, "loadFolderData: transaction file model already initialized!")
                } else {
                    // SubFilesCallback ignores the result. Any effect on the maps comes through
                    // binderListener, which subFileModel received in init.
                    subFileModel.subscribeSubFiles4(txnFolder, SubFilesCallback())
                }
            }
        }
    }

    /**
     * Subscribes the given folder's subfolders and files; a null folder means the root. Each
     * callback adds with putAll, so repeated deliveries overwrite by id rather than duplicate.
     */
    private fun subscribeFolder(folder: Folder?) {
        folderModel.subscribeSubFolders(folder, object : ResultListener<List<Folder>> {
            override fun onSuccess(result: List<Folder>) {
                subFolderMap.putAll(result.associateBy { it.id })
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message)
            }
        })

        folderModel.subscribeSubFiles4(folder, object : ResultListener<List<BinderItem>> {
            override fun onSuccess(result: List<BinderItem>) {
                subFileMap.putAll(result.associateBy { it.id })
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            }
        })

        if (folder == null) {
            if (showSignFolders) {
                folderModel.subscribeSignatureFiles2(object : ResultListener<List<SignDocument>?> {

                    override fun onSuccess(result: List<SignDocument>?) {
                        if (enableLegacyFolders) {
                            result?.let {

                                // Legacy mode shows all signature documents as one folder under
                                // the fixed key "sign_folder", dated by the newest updatedTime. It
                                // is added only when at least one document's status2 is not 10.
                                checkSignatureFolder(it) { hasSignFiles, _, lastSignModifiedTime ->
                                    if (hasSignFiles) {
                                        subFolderMap["sign_folder"] = SignFolder(
                                            "sign_folder",
                                            lastSignModifiedTime
                                        )
                                    }
                                }
                            }
                        } else {
                            // Without legacy folders, each remaining signature document becomes
                            // its own SignFolder keyed by the document id.
                            result?.forEach {
                                if (it.status2 != 10) {
                                    subFolderMap[it.id] = SignFolder(it)
                                }
                            }
                        }
                    }

                    override fun onError2(code: Int, message: String) {
                    }
                })
            }

            if (!enableLegacyFolders) {
                // Transaction lists appear at root only without legacy folders, matching the mode
                // in which transactionListener is registered.
                interactor.fetchLists(object : ResultListener<List<BinderTransaction>?> {

                    override fun onSuccess(result: List<BinderTransaction>?) {
                        result?.let {
                            // filter out empty transactions
                            val lists = result.filter { it.transactionReferences.isNotEmpty() }
                            // The filter above guarantees non-empty transactionReferences, so
                            // toTransactionFolder cannot return null here and the !! never throws.
                            val folders = lists.associate { it.id to toTransactionFolder(it)!! }
                            subFolderMap.putAll(folders)
                        }
                    }

                    override fun onError2(code: Int, message: String) {
                    }
                })
            }
        }
    }

    /**
     * Registered in init only when showSignFolders is true. Each handler branches on legacy mode
     * and then on whether the root or an e-sign folder is open. Most handlers ignore the event
     * while some other kind of folder is open.
     */
    private val signatureFilesListener = object : BinderService.BinderCallback {
        override fun onSignaturesUpdated(files: List<SignDocument>) {
            if (enableLegacyFolders) {
                if (currentFolder == null) {
                    // At root the aggregate folder is rebuilt from a fresh fetch instead of being
                    // patched from the event list.
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    // Only documents whose id is not yet in subFileMap count as changed. Example:
                    // files [a, b] with a already cached give changed [b], which is stored and
                    // reported with onItemsUpdated. When nothing is new, the whole filtered list
                    // goes to onItemsLoaded.
                    val changed = files.filter { it.status2 != 10 && subFileMap[it.id] == null }
                    if (changed.isNotEmpty()) {
                        changed.forEach {
                            subFileMap[it.id] = it
                        }

                        // notify files updated
                        fileListener?.onItemsUpdated(changed)
                    } else {
                        fileListener?.onItemsLoaded(files.filter { it.status2 != 10 })
                    }
                }
            } else {
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesUpdated: under root folder")
                    val changed = files.filter { it.status2 != 10 }
                    // Each SignFolder is keyed by its document's id, so its presence in
                    // subFolderMap tells an update from an addition.
                    val newOrUpdated = changed.map { SignFolder(it) }
                    newOrUpdated.forEach {
                        // An existing entry is replaced and reported with its new value. A new id is stored and
                        // reported through onItemsSelected, which is the listener call this class
                        // uses for additions.
                        val oldVal = subFolderMap[it.id]
                        if (oldVal != null) {
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                            // sign folder updated
                            subFolderMap[it.id] = it
                            folderListener?.onItemsAdded(listOf(it))
                        } else {
                            subFolderMap[it.id] = it
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder deleted")
                            folderListener?.onItemsSelected(listOf(it))
                        }
                    }
                } else if (currentFolder!!.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    // is current sign folder updated?
                    files.find { isCurrentSignFolder(it) }?.let { signFolder ->
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                        // sign folder updated
                        folderListener?.onItemsAdded(listOf(SignFolder(signFolder)))
                    }
                }
            }
        }

        // Additions follow the same split as updates. Legacy root reloads the aggregate folder,
        // legacy e-sign stores documents in subFileMap, and non-legacy root turns each document
        // into a SignFolder.
        override fun onSignaturesAdded(files: List<SignDocument>) {
            if (enableLegacyFolders) {
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    val filtered = files.filter { it.status2 != 10 }
                    if (filtered.isNotEmpty()) {
                        filtered.forEach {
                            subFileMap[it.id] = it
                        }
                        // notify files created
                        fileListener?.onItemsUpdated(filtered)
                    }
                }
            } else {
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesCreated: under root folder")
                    val filtered = files.filter { it.status2 != 10 }
                    // associateBy collapses documents sharing an id, keeping the last, so the
                    // listener receives at most one folder per id.
                    val signFolders = filtered.map { SignFolder(it) }.associateBy { it.id }
                    if (signFolders.isNotEmpty()) {
                        subFolderMap.putAll(signFolders)
                        Log.d(TAG, "onSignatureFilesCreated: sign folder created")
                        // notify sign folder created
                        folderListener?.onItemsSelected(signFolders.values.iterator().asSequence().toList())
                    }
                }
            }
        }

        override fun onSignaturesDeleted(files: List<SignDocument>) {
            if (enableLegacyFolders) {
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == Folder.FOLDER_TYPE_ESIGN) {
                    if (files.isNotEmpty()) {
                        // Ids that are not present are removed with no effect. The emptiness check
                        // below then picks between onItemAdded and onItemsRemoved.
                        files.forEach { subFileMap.remove(it.id) }
                    }
                    // Example: a folder holding documents a and b that receives a deletion of both
                    // ends up empty. onItemAdded then receives the current folder, instead of
                    // onItemsRemoved receiving the two files.
                    if (subFileMap.isEmpty()) {
                        // sign folder should be deleted
                        folderListener?.onItemAdded(currentFolder!!)
                    } else {
                        // notify files updated
                        fileListener?.onItemsRemoved(files)
                    }
                }
            } else {
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesDeleted: under root folder")
                    // Only documents that already have an entry become removals, and the listener
                    // receives the stored SignFolder objects rather than new ones.
                    val signFolders = files.filter { subFolderMap[it.id] != null }
                        .map { subFolderMap[it.id]!! }

                    if (signFolders.isNotEmpty()) {
                        // sign folders should be deleted
                        Log.d(TAG, "onSignatureFilesDeleted: sign folder deleted")
                        for (i in signFolders) {
                            subFolderMap.remove(i.id)
                        }
                        folderListener?.onItemsChanged(signFolders)
                    }
                } else {
                    // Applies to any open non-root folder. Only a deletion matching that folder by
                    // id and objectId is acted on, and it is reported through onItemAdded with a
                    // SignFolder built from the deleted document.
                    result@ run {
                        files.find { isCurrentSignFolder(it) }?.let {
                            // current sign folder deleted
                            Log.d(TAG, "onSignatureFilesDeleted: current sign folder deleted")
                            subFolderMap.remove(it.id)
                            folderListener?.onItemAdded(SignFolder(it))
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in init only without legacy folders, and each handler also returns early in
     * legacy mode.
     */
    private val transactionListener = object : ApiClient.ListsCallback {
        override fun onListsAdded(transactions: List<BinderTransaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsUpdated: legacy folder is enabled, ignore it.")
                return
            }
            Log.d(TAG, "onBinderTransactionsUpdated: ")
            // Lists with no references are treated as emptied rather than updated.
            val updated = transactions.filter { it.transactionReferences.isNotEmpty() }
            val transactionFolders = updated.map { toTransactionFolder(it)!! }
            if (transactionFolders.isNotEmpty()) {
                for (i in transactionFolders) {
                    // A known id is reported as an update and its map value is left unchanged. An
                    // unknown id is added only while the root is open, which is where
                    // subscribeFolder places transaction folders.
                    val oldVal = subFolderMap[i.id]
                    if (oldVal != null) {
                        // folder updated
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder updated")
                        folderListener?.onItemsAdded(listOf(i))
                        continue
                    }

                    if (currentFolder == null) {
                        Log.d(TAG, "onBinderTransactionsUpdated: create transaction folder under root")
                        // new created
                        subFolderMap[i.id] = i
                        folderListener?.onItemsSelected(listOf(i))
                    }
                }
            } else if (transactions.isNotEmpty()) {
                for (i in transactions) {
                    subFolderMap.remove(i.id)
                    if (isCurrentTransactionFolder(i)) {
                        // current transaction folder deleted
                        Log.d(TAG, "onBinderTransactionsUpdated: current transaction folder deleted")
                        folderListener?.onItemAdded(TxnFolder(i))
                    } else {
                        // transaction folder deleted
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder deleted")
                        folderListener?.onItemsChanged(listOf(TxnFolder(i)))
                    }
                }
            }
        }

        override fun onListsChanged(transactions: List<BinderTransaction>) {
        }

        // With a folder open, only a matching transaction folder is acted on. At root every listed
        // id is removed and all are reported, including ids that had no entry.
        override fun onListsRemoved(transactions: List<BinderTransaction>) {
            if (enableLegacyFolders) {
                Log.d(TAG, "onBinderTransactionsDeleted: legacy folder is enabled, ignore it.")
                return
            }
            if (currentFolder != null) {
                transactions.find { isCurrentTransactionFolder(it) }?.let {
                    subFolderMap.remove(it.id)
                    folderListener?.onItemAdded(TxnFolder(it))
                }
            } else {
                Log.d(TAG, "onBinderTransactionsDeleted: under root folder")
                val folders = transactions.map { TxnFolder(it) }
                if (folders.isNotEmpty()) {
                    folders.forEach {
                        subFolderMap.remove(it.id)
                    }
                    folderListener?.onItemsChanged(folders)
                }
            }
        }
    }

    /**
     * Registered with folderModel always, and with subFileModel as well when legacy folders are
     * off.
     */
    private val binderListener = object : BinderService.BinderListener {
        override fun onFolderUpdated(folder: Folder) {
            Log.d(TAG, "onBinderFileOrderUpdated: ")
            // Folder equality recognises the open folder; an update to any other folder is ignored
            // here.
            if (folder == currentFolder) {
                folderListener?.onItemClicked(folder)
            }
        }

        override fun onReset() {
        }

        override fun onFoldersAdded(result: List<Folder>?) {
            Log.d(TAG, "onBinderFoldersCreated: ")
            // Only direct children of the open folder are kept; at root that means folders whose
            // parent is null.
            val filtered = result?.filter { isChildFolderOfCurrent(it) }
            if (!filtered.isNullOrEmpty()) {
                subFolderMap.putAll(filtered.associateBy { it.id })
                folderListener?.onItemsSelected(filtered)
            }
        }

        override fun onFoldersRemoved(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersDeleted: ")
            // If the open folder is among those deleted, only it is reported, through onItemAdded,
            // and subFolderMap is left alone. Otherwise every folder in the event is removed and
            // reported, whether or not it was a child of the open folder.
            val current = folders.find { it == currentFolder }
            // current folder is deleted?
            if (current != null) {
                folderListener?.onItemAdded(current)
            } else {
                folders.iterator().forEach {
                    subFolderMap.remove(it.id)
                }
                folderListener?.onItemsChanged(folders)
            }
        }

        override fun onFilesAdded(files: List<BinderItem>) {
            Log.d(TAG, "onBinderFilesCreated: ")
            // New files are stored and reported with onItemsUpdated only when
            // belongsToCurrentFolder accepts them.
            val filtered = files.filter { belongsToCurrentFolder(it) }
            if (filtered.isNotEmpty()) {
                subFileMap.putAll(filtered.associateBy { it.id })
                fileListener?.onItemsUpdated(filtered)
            }
        }

        override fun onPagesAdded(result: List<Page>?) {
        }

        override fun onFilesUpdated(files: List<BinderItem>) {
            Log.d(TAG, "onBinderFilesUpdated: ")
            // Updated files are reported, but subFileMap keeps the objects it already holds.
            val filtered = files.filter { belongsToCurrentFolder(it) }
            if (filtered.isNotEmpty()) {
                fileListener?.onItemsLoaded(filtered)
            }
        }

        override fun onPagesUpdated(pages: List<Page>) {
            Log.d(TAG, "onBinderPagesUpdated: ")
            // Pages without a file are dropped, and no folder filter is applied to the remaining
            // files.
            val files = pages.mapNotNull { it.file }
            if (files.isNotEmpty()) {
                fileListener?.onItemsLoaded(files)
            }
        }

        override fun onPagesRemoved(result: List<Page>?) {
        }

        override fun onFilesDeleted(files: List<BinderItem>) {
            Log.d(TAG, "onBinderFilesDeleted: ")
            if (files.isNotEmpty()) {
                // Removal runs for every deleted file whether or not it belonged to the open
                // folder; absent ids have no effect.
                files.forEach { subFileMap.remove(it.id) }
                Log.d(TAG, "onBinderFilesDeleted: enableLegacyFolders=${enableLegacyFolders}")
                // attachments folder
                if (enableLegacyFolders && currentFolder != null && currentFolder!!.folderType == 20) {
                    Log.d(TAG, "onBinderFilesDeleted: deleting files from attachments folder...")
                    // is sub folder files only?
                    if (subFileMap.isEmpty()) {
                        // In legacy mode an emptied attachments folder passes the current folder
                        // to onItemAdded instead of reporting removed rows.
                        Log.d(TAG, "onBinderFilesDeleted: no attachment files, back to parent folder.")
                        folderListener?.onItemAdded(currentFolder!!)
                    } else {
                        fileListener?.onItemsRemoved(files)
                    }
                } else {
                    fileListener?.onItemsRemoved(files)
                }
            }
        }

        override fun onFoldersUpdated(folders: List<Folder>) {
            Log.d(TAG, "onBinderFoldersUpdated: ")
            val filtered = folders.filter { isChildFolderOfCurrent(it) }
            if (filtered.isNotEmpty()) {
                // attachments folder
                val txnFolder = filtered.find { it.folderType == 20 }
                // Legacy mode shows the attachments folder only while it has content: an empty one
                // is removed from subFolderMap, and a non-empty one with no entry is added. Either
                // case returns early, so other folders in the same event go unreported. Example:
                // an event with folder A and an emptied attachments folder reports only the
                // removal.
                if (enableLegacyFolders && txnFolder != null) {
                    if (txnFolder.isEmpty) {
                        // hiding legacy attachments folder
                        Log.d(TAG, "onBinderFoldersUpdated: hiding attachments folder...")
                        subFolderMap.remove(txnFolder.id)
                        folderListener?.onItemsChanged(listOf(txnFolder))
                        return
                    } else {
                        if (subFolderMap[txnFolder.id] == null) {
                            // showing legacy attachments folder
                            Log.d(TAG, "onBinderFoldersUpdated: showing attachments folder...")
                            subFolderMap[txnFolder.id] = txnFolder
                            folderListener?.onItemsSelected(listOf(txnFolder))
                            return
                        }
                    }
                }

                // Reached when no attachments-folder visibility change happened. All updated child
                // folders are reported, and their subFolderMap values are not replaced.
                folderListener?.onItemsAdded(filtered)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the listener
     * properties above already hold their objects here. Moving this block above them would pass
     * null listeners.
     */
    init {
        Log.d(TAG, "constructor: enableLegacyFolders=${enableLegacyFolders}, showSignFolders=${showSignFolders}")
        folderModel.initWithListeners(
            binder,
            binderListener,
            if (showSignFolders) {
                signatureFilesListener
            } else {
                null
            }
        )

        if (!enableLegacyFolders) {

            subFileModel.initWithListeners(binder, binderListener, null)
            interactor.setListsCallback(transactionListener)
        }
    }

    /**
     * The result is ignored; only errors are logged.
     */
    private class SubFilesCallback : ResultListener<List<BinderItem>> {
        override fun onError2(errorCode: Int, message: String) {
            Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
        }

        override fun onSuccess(result: List<BinderItem>) {

        }
    }

    /**
     * Walks the documents once and calls the callback synchronously, exactly once. Example:
     * documents with updatedTime 5 and status2 10, and updatedTime 9 and status2 30, give
     * hasSignFiles true (the second is not 10) and lastSignedDate 9. signRequired is true only if
     * a status2 20 document has a pending signee whose user isMyself. An empty list yields false,
     * false, 0.
     */
    private fun checkSignatureFolder(files: List<SignDocument>, callback: (hasSignFiles: Boolean, signRequired: Boolean, lastSignedDate: Long) -> Unit) {
        var hasSignFiles = false
        var signRequired = false
        var lastSignedDate = 0L
        for (i in files) {
            if (i.updatedTime > lastSignedDate) {
                lastSignedDate = i.updatedTime
            }

            if (i.status2 != 10) {
                hasSignFiles = true
            }

            // sign update or sign request required?
            if (i.status2 == 20) {
                if (i.pendingSignee != null && i.pendingSignee!!.user.isMyself) {
                    signRequired = true
                }
            }
        }

        Log.d(TAG, "checkSignatureFolder: hasSignFiles=${hasSignFiles}, signRequired=${signRequired}, lastSignModifiedTime=${lastSignedDate}")
        callback(hasSignFiles, signRequired, lastSignedDate)
    }

    /**
     * Inside a TxnFolder, a file belongs if it equals one of the folder's subFiles. Elsewhere the
     * file's parent must equal the open folder, which at root matches files whose parent is null.
     */
    private fun belongsToCurrentFolder(file: BinderItem?): Boolean {
        if (file == null) {
            return false
        }
        if (currentFolder is TxnFolder) {
            return (currentFolder as TxnFolder).subFiles.any { it == file }
        }
        return file.parent == currentFolder
    }

    private fun isChildFolderOfCurrent(folder: Folder?): Boolean {
        return folder != null && folder.parent == currentFolder
    }

    /**
     * Fetches the signature documents once and rebuilds the single "sign_folder" entry. It is
     * added when qualifying documents exist and no entry does, re-dated in place when one exists,
     * and removed when no document is left with status2 other than 10.
     */
    private fun reloadLegacySignatureFolder() {
        Log.d(TAG, "reloadLegacySignatureFolder: ")
        folderModel.retrieveSignatureFiles(object : ResultListener<List<SignDocument>?> {
            override fun onSuccess(result: List<SignDocument>?) {
                result?.let {
                    checkSignatureFolder(it) { hasSignFiles, _, lastSignModifiedTime ->
                        val oldVal = subFolderMap["sign_folder"]
                        if (hasSignFiles) {
                            if (oldVal == null) {
                                // new created
                                val folder = SignFolder(
                                    "sign_folder",
                                    lastSignModifiedTime
                                )
                                subFolderMap["sign_folder"] = folder
                                folderListener?.onItemsSelected(listOf(folder))
                            } else {
                                // folder updated
                                if (oldVal is SignFolder) {
                                    // The stored object is changed in place, so the listener gets
                                    // the same instance the map holds.
                                    oldVal.setLastSignedDate(lastSignModifiedTime)
                                    folderListener?.onItemsAdded(listOf(oldVal))
                                }
                            }
                        } else if (oldVal != null) {
                            subFolderMap.remove("sign_folder")
                            folderListener?.onItemsChanged(listOf(oldVal))
                        }
                    }
                }
            }

            override fun onError2(code: Int, message: String?) {
            }
        })
    }

    /**
     * Returns null for a transaction with no references, so callers that filter those out first
     * can rely on a non-null result.
     */
    private fun toTransactionFolder(txn: BinderTransaction): TxnFolder? {
        val ref = txn.transactionReferences
        // create a virtual folder from the txn
        return if (ref.size > 0) {
            TxnFolder(txn)
        } else {
            null
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, and both id and objectId must match; at root the
     * id is compared against null.
     */
    private fun isCurrentTransactionFolder(txn: BinderTransaction): Boolean {
        return TextUtils.equals((currentFolder)?.id, txn.id) && TextUtils.equals(
            (currentFolder)?.objectId, txn.objectId
        )
    }

    /**
     * A SignFolder built from a document is matched back to it by the same id and objectId pair.
     */
    private fun isCurrentSignFolder(file: SignDocument): Boolean {
        return TextUtils.equals(currentFolder?.id, file.id) && TextUtils.equals(
            currentFolder?.objectId, file.objectId
        )
    }

    companion object {
        private const val TAG = "FolderManager"
    }
}
