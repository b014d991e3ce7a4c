package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.util.Log
import app.files.FileInfo
import app.res.LayoutRes

/**
 * [RecyclerView.Adapter] that displays the [FileInfo] objects selected in an action.
 *
 * A file with an upload error uses view type `20` when [showFailedFiles] is `true` and is
 * left out of the list otherwise; every other file uses view type `10`.
 * @param context the context used to inflate the rows
 * @param viewModel the view model holding the selected files and their upload errors
 * @param showRemove `true` if the rows show the option to remove a file
 * @param listener passed to each row's view holder
 * @param showFailedFiles `true` if files that failed to upload are displayed in the list
 */
class ActionFileAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val showRemove: Boolean = true,
    private val listener: FileClickListener? = null,
    private val showFailedFiles: Boolean = true
) : RecyclerView.Adapter<FileItemViewHolder>() {

    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }

    /**
     * Fetches the [List] of [FileInfo] objects shown in the list, leaving out files with an
     * upload error unless [showFailedFiles] is set.
     *
     * @return a [List] of visible [FileInfo] objects
     */
    private fun getVisibleItems(): List<FileInfo> {
        // Rebuilt on each call from the view model's current selection, so the row count and
        // positions always reflect the latest maps.
        val fileList: MutableList<FileInfo> = ArrayList()
        for (file in viewModel.pendingFiles) {
            // Failed files are dropped only when they are hidden; when shown they keep their place
            // and get view type 20.
            if (!showFailedFiles && viewModel.uploadErrorsMap[file.uuid] != null) {
                continue
            }
            fileList.add(file)
        }
        return fileList
    }

    /**
     * Returns the view type for a file: `20` for a shown file with an upload error, `10`
     * otherwise.
     * @param item a `FileInfo` instance that represents a selected file
     * @return the view type of the row
     */
    private fun getItemViewType(item: FileInfo): Int {
        // Must match the filter in getVisibleItems, or a hidden failed file could still be counted
        // with view type 20.
        return if (showFailedFiles && viewModel.uploadErrorsMap[item.uuid] != null) {
            20
        } else 10
    }

    override fun getItemViewType(position: Int): Int {
        // Position indexes the filtered list, not selectedFiles; with one of three files failed
        // and hidden, position 1 is the third selected file.
        val item = getVisibleItems()[position]
        return getItemViewType(item)
    }

    /**
     * Binds a `FileInfo` object to the provided view holder.
     *
     * @param holder the view holder of the row
     * @param position the position of the item within the visible items
     */
    override fun onBindViewHolder(holder: FileItemViewHolder, position: Int) {
        holder.bind(getVisibleItems()[position], showRemove)
    }

    /**
     * Creates the view holder for a row of the given view type.
     *
     * @param parent the [ViewGroup] that will be the parent of the inflated [View]
     * @param viewType `10` for a regular row or `20` for a row with an upload error
     * @return an instance of `FileItemViewHolder`
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileItemViewHolder {
        // Only 10 and 20 map to layouts; any other type leaves view null, and the !! below throws.
        val layoutId: Int? = when (viewType) {
            10 -> LayoutRes.action_file_item
            20 -> LayoutRes.action_file_item_failed
            else -> null
        }
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view: View? = layoutId?.let { LayoutInflater.from(context).inflate(it, parent, false) }

        val helper = FileItemViewHolder.Companion
        return FileItemViewHolder(
            context,
            viewModel,
            view!!,
            listener
        )
    }

    /**
     * Fetches the number of visible items.
     *
     * @return the number of rows in the list
     */
    override fun getItemCount(): Int {
        return getVisibleItems().size
    }
}
