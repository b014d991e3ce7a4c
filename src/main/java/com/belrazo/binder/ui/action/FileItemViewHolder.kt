/*
 * Binds one row of the action's attachment list to a FileInfo and shows one of three states. A
 * file found in viewModel.uploadedFilesMap is shown from its server BinderFile. A file found in
 * uploadErrorsMap shows a message chosen by error code. Any other file shows as pending with a
 * progress bar. Both maps are keyed by file.uuid. Click listeners are registered once and read the
 * current FileInfo from view tags that bind() rewrites on every reuse. The companion helpers build
 * the display name, subtitle and size text and load thumbnails with Glide. A missing thumbnail
 * path is fetched asynchronously, and the ImageView tag is checked against the file id so a result
 * for a file no longer bound to this view is dropped.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.binder.ui.files.FileAdapter
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FileSizeUtils
import com.belrazo.util.Log
import app.util6.FileHelper
import app.util6.UriUtils
import app.kit.ApplicationDelegate
import app.model.BinderFile
import app.model.Board
import model.DocumentFile
import app.model.BinderEntity
import app.model.Page
import com.talmelor.pestdaily.R
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.util4.ChatFileUtils
import app.util4.PageDrawUtils
import app.util4.UserCapUtil
import app.files.FileInfo

private const val TAG = "NewActionFragment"

/**
 * The view holder for file list
 *
 */
class FileItemViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    itemView: View,
    private val listener: FileClickListener?
) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val thumbnailView: ImageView = itemView.findViewById(R.id.iv_thumbnail)
    private val fileTypeView: ImageView = itemView.findViewById(R.id.iv_file_type)
    /**
     * These views may be absent from the layout, so they are nullable and every use of them goes
     * through a safe call.
     */
    private var progressBar: ProgressBar? = itemView.findViewById(R.id.file_item_progress)
    private var downloadIcon: ImageView? = itemView.findViewById(R.id.file_item_download_icon)
    private var retryButton: Button? = itemView.findViewById(R.id.file_item_retry_button)
    private var cancelButton: Button? = itemView.findViewById(R.id.file_item_cancel_button)
    private var shareButton: Button? = itemView.findViewById(R.id.file_item_share_button)
    private var removeButton: Button? = itemView.findViewById(R.id.file_item_remove_button)

    /**
     * Listeners are set once per holder rather than in bind, so they must read the file from the
     * clicked view's tag instead of capturing it.
     */
    init {
        fileTypeView.visibility = View.GONE
        downloadIcon?.setOnClickListener {
            // The cast requires bind() to have set the tag first, and a null tag would throw here.
            val fileInfo = it.tag as FileInfo
            viewModel.removeAttachment(fileInfo)
        }
        retryButton?.setOnClickListener {
            val fileInfo = it.tag as FileInfo
            viewModel.removeAttachment(fileInfo)
        }
        itemView.setOnClickListener {
            // The type check makes a click before any bind a no-op.
            if (it.tag is FileInfo) {
                listener?.onFileClicked(it.tag as FileInfo)
            }
        }
        shareButton?.setOnClickListener {
            UserCapUtil.showUpgradeDialog(context)
        }
        removeButton?.setOnClickListener {
            val fileInfo = it.tag as FileInfo
            viewModel.removeAttachment(fileInfo)
        }
    }

    /**
     * Bind data
     * @param file FileInfo
     * @param showDownloadIcon If show download icon
     */
    fun bind(file: FileInfo, showDownloadIcon: Boolean) {
        // Every clickable view is retagged so that reused holders act on the file now shown, not
        // the one bound before.
        itemView.tag = file
        downloadIcon?.tag = file
        retryButton?.tag = file
        cancelButton?.tag = file
        removeButton?.tag = file
        titleView.text = file.name
        subtitleView.visibility = View.VISIBLE
        // Presence in uploadedFilesMap means the upload finished, and this takes priority over any
        // recorded error.
        val uploadedFile = viewModel.uploadedFilesMap[file.uuid]
        if (uploadedFile != null) {
            progressBar?.visibility = View.GONE
            // 下载图标仅仅显示在上传成功的文件当中
            if (showDownloadIcon) {
                downloadIcon?.visibility = View.VISIBLE
            } else {
                downloadIcon?.visibility = View.GONE
            }

            // When uploads are not allowed, the icon is disabled and dimmed from full alpha 255 to
            // 127, roughly half.
            downloadIcon?.isEnabled = viewModel.canUpload
            if (viewModel.canUpload) {
                downloadIcon?.imageAlpha = 255
            } else {
                downloadIcon?.imageAlpha = 127
            }
            // Replaces the FileInfo name set above with the name of the uploaded server file.
            titleView.text = getDisplayName(context, uploadedFile)
            val subtitle = getSubtitle(context, uploadedFile)
            if (subtitle.length > 0) {
                subtitleView.text = subtitle
                subtitleView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the row height the same as rows that show a
                // subtitle.
                subtitleView.visibility = View.INVISIBLE
            }
            bindThumbnail(uploadedFile, thumbnailView)
        } else {
            val uploadError = viewModel.uploadErrorsMap[file.uuid]
            if (uploadError != null) {
                // Error rows default to showing Retry with Share and Remove hidden; code 2050
                // reverses this.
                shareButton?.visibility = View.GONE
                removeButton?.visibility = View.GONE
                retryButton?.visibility = View.VISIBLE
                when (uploadError.code) {
                    160 -> {
                        // 上传太大的文件
                        subtitleView.text = context.getString(
                            R.string.this_file_exceeds_the_file_size,
                            FileSizeUtils.formatFileSize(UserCapUtil.getClientMaxBodySize())
                        )
                    }
                    2040 -> subtitleView.setText(
                        R.string.this_file_type_is_not_supported_for_signature
                    )
                    3010 -> {
                        // The message holds "name;size"
                        val files = uploadError.message.split(";")
                        var fileName = ""
                        var fileSize: Long = 0
                        if (files.size > 1) {
                            fileName = files[0].trim()
                            try {
                                fileSize = files[1].trim().toLong()
                            } catch (e: NumberFormatException) {
                                Log.e(TAG, "Parse file size failed for " + e.message)
                            }
                        }
                        val sizeText = FileSizeUtils.formatFileSize(fileSize)
                        if (fileName.endsWith(".")) {
                            fileName = fileName.replace(".", "")
                        }
                        subtitleView.text = context.getString(
                            R.string.file_name_exceeds_the_upload_limit_,
                            fileName,
                            sizeText
                        )
                    }
                    2050 -> {
                        subtitleView.setText(R.string.upload_quota_exceeded)
                        shareButton?.visibility = View.VISIBLE
                        removeButton?.visibility = View.VISIBLE
                        retryButton?.visibility = View.GONE
                    }
                    else -> subtitleView.setText(R.string.upload_failed)
                }
            } else if (file.isLocal) {
                // Without an error, a local file shows its URI, a remote file with a non-zero size
                // shows the formatted size, and otherwise the subtitle is hidden.
                subtitleView.text = file.uri.toString()
            } else if (file.size != 0L) {
                subtitleView.text = FileSizeUtils.formatFileSize(file.size)
            } else {
                subtitleView.visibility = View.INVISIBLE
            }
            // The progress bar is shown for every file not yet in uploadedFilesMap, including rows
            // showing an error.
            progressBar?.visibility = View.VISIBLE
            downloadIcon?.visibility = View.GONE
            if (file.isLocal) {
                Glide.with(ApplicationDelegate.getContext()).load(R.drawable.ic_file_placeholder)
                    .into(thumbnailView)
            } else {
                // A remote file's icon comes from the MIME extension of its uri, or the
                // unknown-file icon when uri is null, drawn with 12dp rounded corners.
                Glide.with(ApplicationDelegate.getContext())
                    .load(if (file.uri != null) ChatFileUtils.getIconByExtension(UriUtils.getMimeExtension(context, file.uri!!)) else R.drawable.ic_file_unknown)
                    .transform(
                        RoundedCorners(
                            ApplicationDelegate.getDimensionPixelSize(
                                R.dimen.pixel_12dp
                            )
                        )
                    )
                    .into(thumbnailView)
            }
        }
    }

    companion object {
        // 获取文件的大小
        private fun getSizeText(file: BinderFile): String {
            // A DocumentFile uses fileSize, and any other file uses its original resource's
            // contentLength. A missing resource or a non-positive size gives an empty string,
            // which hides the subtitle in bind.
            return if (file is DocumentFile) {
                if (file.fileSize > 0) FileSizeUtils.formatFileSize(file.fileSize) else ""
            } else {
                val r = file.originalResource
                if (r != null) {
                    if (r.contentLength <= 0) {
                        ""
                    } else FileSizeUtils.formatFileSize(r.contentLength)
                } else {
                    ""
                }
            }
        }

        /**
         * A DocumentFile uses originalName. A file whose first page has type 60 and whose own name
         * is empty uses the host of that page's url, or an empty string when the url has no host.
         * Every other case returns file.name.
         */
        fun getDisplayName(context: Context, file: BinderFile): String {
            if (file is DocumentFile) {
                return file.originalName
            } else {
                val firstPage: Page? = file.firstPage
                if (firstPage != null) {
                    var fileName: String
                    if (firstPage.pageType == 60) {
                        // 如果加的文件是链接
                        fileName = if (TextUtils.isEmpty(file.name) && firstPage.url != null) {
                            val uri = Uri.parse(firstPage.url)
                            val host = uri.host
                            // This return leaves the whole function, so fileName is never assigned
                            // on this path.
                            return host ?: ""
                        } else {
                            file.name
                        }
                    } else {
                        fileName = file.name
                    }
                    return fileName
                } else {
                    // 直接返回 文件名
                    return file.name
                }
            }
        }

        /**
         * Picks the subtitle from the first page's type: its url for type 60, fixed labels for 90
         * and 0, and the size text otherwise. Type 20 without an original resource shows the
         * failed string, and a file without pages also gets the size text.
         */
        fun getSubtitle(context: Context, file: BinderFile): String {
            val firstPage = file.firstPage
            return if (firstPage != null) {
                when (firstPage.pageType) {
                    60 -> firstPage.url
                    20 -> if (firstPage.originalResource != null) {
                        getSizeText(file)
                    } else { // 失败了
                        context.getString(R.string.failed)
                    }
                    90 -> context.getString(R.string.excel_file)
                    0 -> context.getString(R.string.pdf_file)
                    else -> getSizeText(file)
                }
            } else if (file.firstPage == null) {
                getSizeText(file)
            } else {
                ""
            }
        }

        /**
         * 绑定缩略图
         * @param file
         * @param thumbnailView
         */
        fun bindThumbnail(file: BinderFile, thumbnailView: ImageView) {
            // The tag is set before any async work. ThumbnailCallback compares it against file.id
            // later, so a recycled view rebound to another file is not overwritten.
            thumbnailView.tag = file.id
            val firstPage: Page? = file.firstPage
            if (firstPage == null) {
                if (file.id == thumbnailView.tag) {
                    loadThumbnail(thumbnailView, null, file)
                }
            } else {
                if (TextUtils.isEmpty(firstPage.thumbnailPath)) {
                    // With no thumbnail path yet, loading waits for ensureThumbnailPath to report
                    // back through ThumbnailCallback.
                    file.firstPage?.ensureThumbnailPath(ThumbnailCallback(file, thumbnailView, firstPage))
                } else {
                    if (file.id == thumbnailView.tag) {
                        loadThumbnail(thumbnailView, firstPage.thumbnailPath, file)
                    }
                }
            }
        }

        /**
         * Load file thumbnail
         * @param iv
         * @param thumbnailPath The Thumbnail path
         * @param file
         */
        private fun loadThumbnail(
            iv: ImageView,
            thumbnailPath: String?,
            file: BinderFile
        ) {
            val options = com.bumptech.glide.request.RequestOptions()
            // Center-crops first, then rounds 12dp corners. The placeholder chosen below shows
            // while the image loads.
            options.transform(
                CenterCrop(),
                RoundedCorners(
                    ApplicationDelegate.getDimensionPixelSize(
                        R.dimen.pixel_12dp
                    )
                )
            )
            val firstPage: Page? = file.firstPage
            // Type 60 pages get the generic placeholder; everything else gets an icon picked from
            // the file extension.
            if (firstPage != null && firstPage.pageType == 60) {
                options.placeholder(R.drawable.ic_file_placeholder)
            } else {
                options.placeholder(
                    ChatFileUtils.getIconByExtension(
                        ChatFileUtils.getFileExtension(
                            file
                        )
                    )
                )
            }
            // isBane is true only for first pages of type 0, and only those views allow forced
            // dark mode. setForceDarkAllowed exists from Android Q, hence the version check.
            var isBane = false
            if (firstPage != null && firstPage.pageType == 0) {
                isBane = true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                iv.setForceDarkAllowed(isBane)
            }
            if (!isBane) {
                Glide.with(ApplicationDelegate.getContext())
                    .load(thumbnailPath)
                    .apply(options)
                    .into(iv)
            } else {
                Glide.with(ApplicationDelegate.getContext())
                    .load(
                        if (TextUtils.isEmpty(thumbnailPath)) PageDrawUtils.createPlaceholderDrawable(
                            file.firstPage
                        ) else thumbnailPath
                    )
                    .apply(options)
                    .into(iv)
            }
        }

        /**
         * Open the attachment
         * @param context The context
         * @param file The attachment
         */
        fun openAttachment(context: Context, file: BinderFile?) {
            // A null file does nothing. Otherwise a Board carrying only the file's board id is
            // built, and the page viewer opens this single file view-only, sorted by date
            // ascending, with the options menu hidden.
            if (file != null) {
                Log.d(TAG, "onAttachmentClick: ")
                val board = Board()
                board.setId(file.boardId)
                val bundle = Bundle()
                bundle.putBoolean("extra_just_show_this_file", true)
                bundle.putBoolean("extra_is_view_only", true)
                bundle.putBoolean("show_options_menu", false)
                Navigator.navigateToPageView(
                    context,
                    board,
                    file,
                    FileAdapter.SortField.DATE,
                    FileAdapter.SortOrder.ASC, true, bundle
                )
            }
        }

        /**
         * 获取 page 得到缩略图
         *
         */
        private class ThumbnailCallback(
            // 文件
            private val file: BinderFile,
            // 显示文件图片的 view
            private val thumbnailView: ImageView,
            private val page: Page
        ) : BinderEntity.AssigneeListener {
            /**
             * Success and failure both reload from page.thumbnailPath as it is when the callback
             * runs. A still-empty path falls back to the placeholder or, for type 0, the generated
             * drawable.
             */
            override fun onStringProperty(requestId: String, result: String) {
                if (file.id == thumbnailView.tag) {
                    loadThumbnail(thumbnailView, page.thumbnailPath, file)
                }
            }

            /**
             * Progress reports are ignored; only the final result triggers a reload.
             */
            override fun onLongProperty(requestId: String, progress: Long, total: Long) {}
            override fun onIntProperty(requestId: String, errorCode: Int, errorMessage: String) {
                if (file.id == thumbnailView.tag) {
                    loadThumbnail(thumbnailView, page.thumbnailPath, file)
                }
            }

        }
    }

}
