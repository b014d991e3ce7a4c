/*
 * Shows a mixed list of boards, files, sign documents, transactions and workflow tasks in a
 * RecyclerView, with four placeholder rows: a content gallery, a new action, and folder and file
 * headers. Callers fill the public items list, may drop entries with removeItems and order them
 * with sortItems, where itemComparator and getEntityTimestamp decide the order. getItemViewType
 * picks one of four layouts by placeholder identity, and onBindViewHolder fills icons and titles
 * per entity type and wires clicks to the ItemListener. File thumbnails load through Glide, and a
 * per-view tag holding the file id keeps late asynchronous results from landing on a recycled row.
 */
package app.binder.content

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kit.ApplicationDelegate
import app.model.BinderItem
import app.model.BinderEntity
import app.model.BinderTransaction
import app.model.Board
import app.model.SignDocument
import app.model.Page
import app.model.TypedNode
import app.model.WorkflowTask
import resourceids.DimenIds
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes
import app.util4.BoardMeetUtil
import app.util4.ChatFileUtils
import app.util4.PageDrawUtils
import app.util6.FileHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import java.util.Collections
import java.util.Comparator

/**
 * Adapter for the list of files/folders.
 */
class FileListAdapter(context: Context?, listener: ItemListener?) :
    RecyclerView.Adapter<FileListAdapter.FileViewHolder>() {
    /**
     * Placeholders are fixed instances: getItemViewType and onBindViewHolder recognize them by
     * reference (===), so items must hold these exact objects, while itemComparator and
     * removeItems match them with equals.
     */
    val folderPlaceholder = TypedNode("mockFolder_object_id", "mockFolder_item_id")
    val filePlaceholder = TypedNode("mockFile_object_id", "mockFile_item_id")
    val contentGalleryPlaceholder =
        TypedNode("mockContentGallery_object_id", "mockContentGallery_item_id")
    val newActionPlaceholder =
        TypedNode("mockNewAction_object_id", "mockNewAction_item_id")

    /**
     * Receives row clicks; every callback goes through the nullable listener, so with a null
     * listener clicks do nothing.
     */
    interface ItemListener {
        fun onFileSelected(file: BinderItem)

        fun onItemSelected(item: BinderTransaction)

        fun onEntrySelected(board: Board)

        fun onTaskSelected(task: WorkflowTask)

        fun onFooterSelected()

        fun onNewActionSelected()

        // Called while binding the new-action row so the host can fill its icon and title, since
        // the adapter sets neither itself.
        fun onNewActionBound(view: ImageView?, titleView: TextView?)
    }

    var isCheckable = false

    /**
     * When context is null the header rows get a null title.
     */
    private var context: Context? = context
    private var listener: ItemListener? = listener

    /**
     * Read by position in getItemViewType and onBindViewHolder; changing it directly or through
     * removeItems or sortItems does not notify the RecyclerView, so the caller must send the
     * matching notify call.
     */
    val items = mutableListOf<BinderEntity>()

    /**
     * Sort order is: the gallery placeholder first, then the new-action placeholder, then the
     * folder header, then boards, then everything else. Later timestamps come first within the
     * boards and within the rest. Two entities with equal timestamps compare as 0.
     */
    private val itemComparator = Comparator<BinderEntity> { u, u2 ->
        if (u == contentGalleryPlaceholder && u2 != contentGalleryPlaceholder) {
            -1
        } else if (u != contentGalleryPlaceholder && u2 == contentGalleryPlaceholder) {
            1
        } else if (u == newActionPlaceholder && u2 != newActionPlaceholder) {
            -1
        } else if (u != newActionPlaceholder && u2 == newActionPlaceholder) {
            1
        } else if (u == folderPlaceholder && u2 != folderPlaceholder) {
            -1
        } else if (u != folderPlaceholder && u2 == folderPlaceholder) {
            1
        } else if (u is Board && u2 !is Board) { // boards overriding files
            -1
        } else if (u !is Board && u2 is Board) {
            1
        } else if (u is Board && u2 is Board) {
            // Boards sort by updatedTime, newest first. A tie falls through to getEntityTimestamp,
            // which returns 0 for a Board, so tied boards compare as 0.
            if (u.updatedTime < u2.updatedTime) {
                1
            } else if (u.updatedTime > u2.updatedTime) {
                -1
            } else {
                if (u == filePlaceholder && u2 != filePlaceholder) {
                    -1
                } else if (u != filePlaceholder && u2 == filePlaceholder) {
                    1
                } else if (getEntityTimestamp(u) < getEntityTimestamp(u2)) {
                    1
                } else if (getEntityTimestamp(u) > getEntityTimestamp(u2)) {
                    -1
                } else {
                    0
                }
            }
        } else if (u == filePlaceholder && u2 != filePlaceholder) { // files overriding tasks/actions
            -1
        } else if (u != filePlaceholder && u2 == filePlaceholder) {
            1
        } else if (getEntityTimestamp(u) < getEntityTimestamp(u2)) {
            // Remaining entities sort newest first by getEntityTimestamp; with u a transaction at
            // 1200 and u2 a file at 1700 this returns 1, so the file comes first. WorkflowTask has
            // no case in getEntityTimestamp, so tasks get 0 and fall after any entity with a
            // positive time.
            1
        } else if (getEntityTimestamp(u) > getEntityTimestamp(u2)) {
            -1
        } else {
            0
        }
    }

    /**
     * A View Holder consists of four ImageViews and one TextView
     */
    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById returns null when the inflated layout lacks the id, so every use of these
         * views goes through a safe call.
         */
        val primaryIcon: ImageView? = itemView.findViewById(IdRes.primaryIcon)
        val secondaryIcon: ImageView? = itemView.findViewById(IdRes.secondaryIcon)
        val tertiaryIcon: ImageView? = itemView.findViewById(IdRes.tertiaryIcon)
        val trailingIcon: ImageView? = itemView.findViewById(IdRes.trailingIcon)
        val titleView: TextView? = itemView.findViewById(IdRes.titleView)
    }

    /**
     * Maps each row to one of four view types read back in onCreateViewHolder: 111 for both header
     * placeholders, 114 for the gallery, 113 for the new action and 112 for every real entity.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item === folderPlaceholder || item === filePlaceholder) {
            111
        } else if (item === contentGalleryPlaceholder) {
            114
        } else if (item === newActionPlaceholder) {
            113
        } else {
            112
        }
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself; any type
     * not listed falls to the file row layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FileViewHolder {
        val view = when (viewType) {
            111 -> { // header row
                LayoutInflater.from(viewGroup.context)
                    .inflate(LayoutRes.headerItem,
                        viewGroup,
                        false)
            }
            113 -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(LayoutRes.newActionItem,
                        viewGroup,
                        false)
            }
            114 -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(LayoutRes.contentGalleryItem,
                        viewGroup,
                        false)
            }
            else -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(LayoutRes.fileItem,
                        viewGroup,
                        false)
            }
        }
        return FileViewHolder(view)
    }

    /**
     * Holders are recycled across rows of the same view type, so each entity branch sets the
     * visibility of the icons it uses instead of relying on the inflated defaults.
     */
    override fun onBindViewHolder(viewHolder: FileViewHolder, position: Int) {
        val entityBase = items[position]
        if (entityBase === folderPlaceholder) {
            viewHolder.titleView?.text = context?.getString(StringRes.foldersHeader)
        } else if (entityBase === filePlaceholder) {
            viewHolder.titleView?.text = context?.getString(StringRes.filesHeader)
        } else if (entityBase === contentGalleryPlaceholder) {
            val paint = viewHolder.titleView?.paint
            // Assigning flags replaces all existing paint flags with only the underline flag.
            paint?.flags = Paint.UNDERLINE_TEXT_FLAG
            // Click lambdas capture this adapter and the bound entity and are replaced on every
            // bind, so a recycled row reports the entity it currently shows.
            viewHolder.itemView.setOnClickListener { onFooterClick(this, it) }
        } else if (entityBase === newActionPlaceholder) {
            listener?.onNewActionBound(viewHolder.primaryIcon, viewHolder.titleView)
            viewHolder.itemView.setOnClickListener { onNewActionClick(this, it) }
        } else if (entityBase is Board) {
            // Boards show the folder icon and are the only entity rows that make the trailing icon
            // visible.
            viewHolder.primaryIcon?.visibility = View.VISIBLE
            viewHolder.primaryIcon?.setImageResource(DrawableResources.folderIcon)

            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.tertiaryIcon?.visibility = View.GONE
            viewHolder.titleView?.text = BoardMeetUtil.getBoardName(entityBase)

            viewHolder.trailingIcon?.visibility = View.VISIBLE
            viewHolder.itemView.setOnClickListener { onEntryClick(this, entityBase, it) }
        } else if (entityBase is BinderItem) {
            // SignDocument is checked inside the BinderItem branch before the generic path, so it
            // shows the form icon and never loads a thumbnail; its title prefers templateName and
            // falls back to name when that is null or empty.
            if (entityBase is SignDocument) {
                viewHolder.primaryIcon?.setImageResource(DrawableResources.formIcon)
                viewHolder.primaryIcon?.visibility = View.VISIBLE

                viewHolder.secondaryIcon?.visibility = View.GONE
                viewHolder.tertiaryIcon?.visibility = View.GONE

                val document = entityBase
                val formName = document.templateName
                if (TextUtils.isEmpty(formName)) {
                    viewHolder.titleView?.text = document.name
                } else {
                    viewHolder.titleView?.text = formName
                }
            } else {
                // Ordinary files hide the primary icon and use the secondary icon for a thumbnail
                // and the tertiary one for a file-type icon.
                viewHolder.primaryIcon?.visibility = View.GONE
                viewHolder.secondaryIcon?.visibility = View.VISIBLE
                viewHolder.tertiaryIcon?.visibility = View.VISIBLE
                viewHolder.titleView?.text = entityBase.name
                bindFileItem(viewHolder, entityBase)
            }
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener { onFileClick(this, entityBase, it) }
        } else if (entityBase is BinderTransaction) {
            // The type picks the icon; type 78 also checks subType, any unlisted type gets the
            // generic transaction icon, and type 79 shares the workflow icon used by WorkflowTask
            // rows.
            when (entityBase.type) {
                10 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionType10Icon)
                20 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionType20Icon)
                30 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionType30Icon)
                40 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionType40Icon)
                50 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionType50Icon)
                78 -> if (entityBase.subType == "Ixrerex") {
                    viewHolder.primaryIcon?.setImageResource(DrawableResources.ixrerexIcon)
                } else {
                    viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionIcon)
                }
                79 -> viewHolder.primaryIcon?.setImageResource(DrawableResources.workflowIcon)
                else -> viewHolder.primaryIcon?.setImageResource(DrawableResources.transactionIcon)
            }
            viewHolder.primaryIcon?.visibility = View.VISIBLE
            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.tertiaryIcon?.visibility = View.GONE
            // Title is templateName unless that is null or empty, in which case title is used.
            var transTitle = entityBase.templateName
            if (TextUtils.isEmpty(transTitle)) {
                transTitle = entityBase.title
            }
            viewHolder.titleView?.text = transTitle
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener { onItemClick(this, entityBase, it) }
        } else if (entityBase is WorkflowTask) {
            viewHolder.primaryIcon?.setImageResource(DrawableResources.workflowIcon)
            viewHolder.primaryIcon?.visibility = View.VISIBLE

            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.tertiaryIcon?.visibility = View.GONE
            // Same fallback as transactions: templateName first, then name.
            var workflowName = entityBase.templateName
            if (TextUtils.isEmpty(workflowName)) {
                workflowName = entityBase.name
            }
            viewHolder.titleView?.text = workflowName
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener { onTaskClick(this, entityBase, it) }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Removes every element of items equal to any member of list, including repeated copies.
     */
    fun removeItems(list: List<BinderEntity>) {
        items.removeAll(list)
    }

    /**
     * Sorts in place with itemComparator; Collections.sort is stable, so entities comparing as 0
     * keep their current relative order.
     */
    fun sortItems() {
        Collections.sort(items, itemComparator)
    }

    private fun bindFileItem(holder: FileViewHolder, file: BinderItem) {
        // Tag the thumbnail view with this file's id first; each later load checks the tag, so a
        // result for a row since rebound to another file is dropped.
        holder.secondaryIcon?.tag = file.id
        val page = file.firstPage
        // No first page: load at once with a null path, so loadThumbnail picks its fallback image.
        if (page == null) {
            if (file.id == holder.secondaryIcon?.tag) {
                holder.secondaryIcon?.let { loadThumbnail(it, null, file) }
            }
        } else if (TextUtils.isEmpty(page.thumbnailPath)) {
            // Thumbnail path not yet known: ask the page to produce it and let ThumbnailCallback
            // load it when it reports back, possibly after this holder was rebound.
            file.firstPage!!.ensureThumbnailPath(ThumbnailCallback(file, holder, this, page))
        } else {
            if (file.id == holder.secondaryIcon?.tag) {
                holder.secondaryIcon?.let { loadThumbnail(it, page.thumbnailPath, file) }
            }
        }
        // The file-type icon loads separately from the thumbnail, with rounded corners and no tag
        // check.
        holder.tertiaryIcon?.let {
            (Glide.with(ApplicationDelegate.getContext())
                .load(FileHelper.getFileIconType(file))
                .transform(RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.fileTypeIconRadius))) as RequestBuilder<*>).into(
                it
            )
        }
    }

    /**
     * Every load applies center-crop and then rounded corners. With a null or empty path, pageType
     * 0 pages get a drawable built from the page and other files get an icon resource chosen from
     * the display name. Force dark is set on each load on Android 10 and later because one
     * ImageView is reused for both kinds.
     */
    private fun loadThumbnail(view: ImageView, path: String?, file: BinderItem) {
        val options = RequestOptions()
        options.transform(CenterCrop(),
            RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenIds.thumbnailRadius)))
        if (file.firstPage?.pageType == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.isForceDarkAllowed = true
            }
            Glide.with(ApplicationDelegate.getContext())
                .load(if (path.isNullOrEmpty()) {
                    PageDrawUtils.createPlaceholderDrawable(file.firstPage)
                } else {
                    path!!
                })
                .apply(options)
                .into(view)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.isForceDarkAllowed = false
            }
            Glide.with(ApplicationDelegate.getContext())
                .load(if (path.isNullOrEmpty()) {
                    ChatFileUtils.getFileIconRes(FileHelper.getDisplayName(file))
                } else {
                    path!!
                })
                .apply(options)
                .into(view)
        }
    }

    /**
     * Returns the last-modified time, or the created time if that is 0, for BinderItem. For
     * BinderTransaction it returns the updated time, or the created time if that is 0. Any other
     * type gets 0. Example: lastModifiedTime 0 and createdTime 1700 give 1700.
     */
    fun getEntityTimestamp(entityBase: BinderEntity): Long {
        var timeStamp: Long = 0
        if (entityBase is BinderItem) {
            timeStamp = entityBase.lastModifiedTime
            if (timeStamp == 0L) {
                timeStamp = entityBase.createdTime
            }
        } else if (entityBase is BinderTransaction) {
            timeStamp = entityBase.updatedTime
            if (timeStamp == 0L) {
                timeStamp = entityBase.createdTime
            }
        }
        return timeStamp
    }

    /**
     * Carries a page's thumbnail request back to a row; it keeps the holder and page so it can
     * recheck the tag and read thumbnailPath when the callback arrives.
     */
    private class ThumbnailCallback(
        private val file: BinderItem,
        private val holder: FileViewHolder,
        private val adapter: FileListAdapter,
        private val page: Page
    ) : BinderEntity.AssigneeListener {

        /**
         * Does nothing; only the string and int callbacks trigger a reload.
         */
        override fun onLongProperty(requestId: String, done: Long, total: Long) {
            // no-op
        }

        /**
         * Reads the path again from page instead of using result, and loads only if the view still
         * shows this file.
         */
        override fun onStringProperty(requestId: String, result: String) {
            if (file.id == holder.secondaryIcon?.tag) {
                holder.secondaryIcon?.let { adapter.loadThumbnail(it, page.thumbnailPath, file) }
            }
        }

        /**
         * Reloads the same way, so if thumbnailPath is still empty loadThumbnail falls back to its
         * placeholder image.
         */
        override fun onIntProperty(requestId: String, code: Int, errorMessage: String) {
            if (file.id == holder.secondaryIcon?.tag) {
                holder.secondaryIcon?.let { adapter.loadThumbnail(it, page.thumbnailPath, file) }
            }
        }
    }

    companion object

    /**
     * Click helpers take the adapter as their first parameter and forward to its listener; each
     * cast matches the onBindViewHolder branch that registered the helper, so it always succeeds.
     */
    private fun onFooterClick(holder: FileListAdapter, view: View) {
        holder.listener?.onFooterSelected()
    }

    private fun onNewActionClick(holder: FileListAdapter, view: View) {
        holder.listener?.onNewActionSelected()
    }

    private fun onEntryClick(holder: FileListAdapter, content: BinderEntity, view: View) {
        holder.listener?.onEntrySelected(content as Board)
    }

    private fun onFileClick(holder: FileListAdapter, content: BinderEntity, view: View) {
        holder.listener?.onFileSelected(content as BinderItem)
    }

    private fun onItemClick(holder: FileListAdapter, content: BinderEntity, view: View) {
        holder.listener?.onItemSelected(content as BinderTransaction)
    }

    /**
     * Takes a WorkflowTask directly because the task branch already has the smart-cast type.
     */
    private fun onTaskClick(holder: FileListAdapter, task: WorkflowTask, view: View) {
        holder.listener?.onTaskSelected(task)
    }
}
