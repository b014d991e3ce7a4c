/*
 * Downloads and prepares the files that virtual backgrounds need, which are default background
 * images and a native library shipped as a zip, and reports progress through a LiveData status.
 * init() resets state and launches a coroutine that loads the saved selection index and then runs
 * initResources. initResources creates the folders, removes stale library copies, downloads
 * whatever is missing, unzips the library and finally fills backgrounds. A "loading" marker file
 * exists while this work is unfinished, so a run that failed leaves it behind and the next init
 * deletes possibly partial files before retrying.
 */
package com.belrazo.binder.ui.meet

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.belrazo.util.Log
import app.kit.ApplicationDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.zip.ZipInputStream

class VirtualBackgroundsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Looks only at subdirectories of the VVB folder other than the images and lib folders, and
     * deletes libmxmetalnet.so in each. A directory is removed only if that deletion leaves it
     * empty, and directories without the library are left alone.
     */
    private fun cleanStaleFolders(context: Context) {
        getVvbFolder(context).listFiles()?.forEach { file ->
            if (file.name != getImagesFolder(context).name
                && file.name != getLibFolder(context).name
                && !file.isFile) {
                val lib = File(file, "libmxmetalnet.so")
                if (lib.exists()) {
                    Log.d(TAG, "clean VVB folder: file ${file.name}/${lib.name} is deleted")
                    lib.delete()
                    if (file.listFiles().isNullOrEmpty()) {
                        Log.d(TAG, "clean VVB folder: folder ${file.name} is deleted")
                        file.delete()
                    }
                }
            }
        }
    }

    private suspend fun initResources() {
        val context = getApplication<Application>()
        val selections = VirtualBackground.getSelections()
        // The first two selections are skipped, so 5 selections give 3 image names (indices 2 to
        // 4). Fewer than 2 selections makes subList throw.
        val files = selections.subList(2, selections.size)
        val lib = File(getLibFolder(context), "libmxmetalnet.so")
        val zip = File(getLibFolder(context), "libmxmetalnet.so.zip")

        if (!getImagesFolder(context).exists()) {
            getImagesFolder(context).mkdirs()
        }
        if (!getLibFolder(context).exists()) {
            getLibFolder(context).mkdirs()
        }

        // clean vvb libs left in other folders
        cleanStaleFolders(context)

        // A plain file, not a directory, despite its name. Its presence means an earlier run did
        // not reach the end.
        val folder = File(getLibFolder(context), "loading")

        // re-init vvb lib if last failed
        if (folder.exists()) {
            // Everything is deleted so that it is downloaded again, rather than keeping files that
            // may have been cut short.
            val deleteFiles = mutableListOf<File>()
            deleteFiles.addAll(files.map {
                File(getImagesFolder(context), it)
            })
            deleteFiles.add(zip)
            deleteFiles.add(lib)
            for (file in deleteFiles) {
                if (file.exists()) {
                    file.delete()
                    Log.d(TAG, "old file ${file.path} is deleted.")
                }
            }
        }

        // Holds (url, destination) pairs for missing items only. It stays empty when every file is
        // present, and then no download or unzip happens.
        val lst = ArrayList<Pair<String, File>>()

        val baseUrl = ApplicationDelegate.getInstance().serverUrl + "/client/native/AndroidVVB"
        for (name in files) {
            val file = File(getImagesFolder(context), name)
            if (!file.exists()) {
                // the url of default virtual backgrounds
                val url = "$baseUrl/virtualbackground/$name"
                lst.add(Pair(url, file))
            }
        }

        if (!lib.exists()) {
            val url = "$baseUrl/8.9.1/libmxmetalnet.so.zip"
            lst.add(Pair(url, zip))
        }

        if (lst.isNotEmpty()) {
            // create a temp file to mark resource unusable
            if (!folder.exists()) {
                // The marker is created before the first download, so a failure or crash during
                // downloading leaves it in place for the next run.
                withContext(Dispatchers.IO) {
                    folder.createNewFile()
                }
            }
            status.postValue(STATUS_DOWNLOADING)
            // Downloads run one after another. The first failure posts STATUS_INIT_FAILED and
            // returns with the marker still present, and files fetched before it are removed by
            // the next init.
            for ((url, file) in lst) {
                val downloaded = downloadFile(url, file)
                if (!downloaded) {
                    status.postValue(STATUS_INIT_FAILED)
                    return
                }
            }
            // The zip is deleted whether unzipping succeeds or not. A partly extracted library is
            // removed on failure, and a zip without libmxmetalnet.so also counts as failure.
            if (zip.exists() && !lib.exists()) {
                val unzipped = unzipFile(zip, getLibFolder(context))
                // delete zip files
                zip.delete()
                if (!unzipped) {
                    status.postValue(STATUS_INIT_FAILED)
                    if (lib.exists()) {
                        lib.delete()
                    }
                    return
                } else {
                    // unzip succeeded but libmxmetalnet.so is missing
                    if (!lib.exists()) {
                        status.postValue(STATUS_INIT_FAILED)
                        return
                    }
                }
            }
        }

        // Reached only on success, in selection order, so backgrounds[k] is the image for
        // selection k + 2.
        for (name in files) {
            backgrounds.add(Uri.parse("file://" + File(getImagesFolder(context), name).path))
        }

        // Removing the marker records that the full resource set is in place.
        if (folder.exists()) {
            folder.delete()
        }
        status.postValue(STATUS_INITED)
    }

    fun init() {
        // setValue needs the main thread, while initResources reports through postValue.
        status.setValue(STATUS_INITIALIZING)
        backgrounds.clear()

        viewModelScope.launch {
            val context = getApplication<Application>()
            selectedIndex = VirtualBackground.getSelectionIndex(context)
            initResources()
        }
    }

    /**
     * Runs on the IO dispatcher. Any exception deletes the partly written file and yields false
     * instead of propagating.
     */
    private suspend fun downloadFile(url: String, file: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "start to download $url to ${file.name}")
                URL(url).openStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "$url downloaded successfully")
                true
            } catch (e: Exception) {
                if (file.exists()) {
                    file.delete()
                }
                Log.d(TAG, "$url downloaded failed", e)
                false
            }
        }
    }

    private suspend fun unzipFile(srcFile: File, destFolder: File): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "start to unzip ${srcFile.name}")
                ZipInputStream(FileInputStream(srcFile)).use { zipIn ->
                    var entry = zipIn.nextEntry
                    while (entry != null) {
                        val destFile = File(destFolder, entry.name)
                        // reject entries that would be written outside destFolder
                        if (!destFile.canonicalPath.startsWith(destFolder.canonicalPath + File.separator)) {
                            throw SecurityException("Invalid zip entry: ${entry.name}")
                        }
                        FileOutputStream(destFile).use { output ->
                            zipIn.buffered().copyTo(output)
                        }
                        entry = zipIn.nextEntry
                    }
                }
                // Any exception, including the SecurityException above, gives false. Entries
                // written before it stay on disk.
                true
            } catch (e: Exception) {
                Log.w(TAG, "${srcFile.path} unzipped failed", e)
                false
            }
        }
    }

    /**
     * Persists the choice through VirtualBackground without changing selectedIndex.
     */
    fun applyBackground(i: Int) {
        VirtualBackground.setSelection(getApplication<Application>(), i)
    }

    // default background images, taken from the selections starting at index 2
    val backgrounds = ArrayList<Uri>(16)

    /**
     * Stays 0 until the coroutine launched by init loads the saved index.
     */
    var selectedIndex = 0

    /**
     * Holds one of the STATUS_ constants below.
     */
    var status = MutableLiveData<Int>()

    companion object {
        val TAG: String = VirtualBackgroundsViewModel::class.java.simpleName

        const val STATUS_INITIALIZING = 1
        const val STATUS_DOWNLOADING = 2
        const val STATUS_INITED = 3
        const val STATUS_INIT_FAILED = 4
    }
}
