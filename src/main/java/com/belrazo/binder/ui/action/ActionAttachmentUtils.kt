/*
 * Shows the first reference file of an entity as one attachment row in a LinearLayout.
 * bindEntityAttachments picks that file and hands it to bindAttachment. bindAttachment inflates
 * the row, appends it, and fills the name, subtitle and thumbnail through the FileItemViewHolder
 * companion helpers. A tap on the row passes the entity to the listener's onOpenItem. An entity
 * that is not a BinderFile gets a blank row, a warning log and a failure alert.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.actionobject.FeedItemViewHolder
import app.model.BinderEntity
import app.model.BinderFile
import app.model.ReferenceEntry as BinderObject
import app.res.IdRes
import app.res.LayoutRes

fun bindEntityAttachments(
    entity: BinderObject,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: FeedItemViewHolder.ItemActionListener
) {

    val resourceFiles = entity.fetchReferenceFiles()
    // A null or empty list gives null here, so bindAttachment returns at once and no row is added.
    val refFile = if (!resourceFiles.isNullOrEmpty()) resourceFiles[0] else null
    bindAttachment(refFile, mContext, mAttachmentListLayout, mActionListener)
}

fun bindAttachment(
    fileOrPage: BinderEntity?,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: FeedItemViewHolder.ItemActionListener
) {

    if (fileOrPage == null) {
        return
    }
    val layoutRes: Int = LayoutRes.action_attachment_item
    val attachment: View = LayoutInflater.from(mContext).inflate(layoutRes, null)
    // The row is appended before the type check, so even the non-file branch leaves a blank row in
    // the list.
    mAttachmentListLayout.addView(attachment)
    val display: TextView = attachment.findViewById(IdRes.file_name)
    val subtitle: TextView = attachment.findViewById(IdRes.subtitle)
    val iconView: ImageView = attachment.findViewById(IdRes.thumbnail)
    // The subtitle starts visible and each branch hides it when there is no text; INVISIBLE keeps
    // its space, so the row height stays the same.
    subtitle.visibility = View.VISIBLE
    if (fileOrPage is BinderFile) {
        val helper = FileItemViewHolder.Companion
        val formattedSize = helper.getSubtitle(mContext, fileOrPage)
        if (formattedSize.isNotEmpty()) {
            subtitle.text = formattedSize
        } else {
            subtitle.visibility = View.INVISIBLE
        }
        display.text = helper.getDisplayName(mContext, fileOrPage)
        helper.bindThumbnail(fileOrPage, iconView)
        // The click lambda captures this entity, so each row opens the entity it was bound with.
        attachment.setOnClickListener { onAttachmentClick(mActionListener, fileOrPage, it) }
    } else {
        subtitle.visibility = View.INVISIBLE
        display.text = ""
        Log.w("ActionAttachmentUtils", "fileOrPage is not a BinderFile")
        AndroidUtils.showOperationFailedAlert(mContext, null)
    }
}

private fun onAttachmentClick(
    mActionListener: FeedItemViewHolder.ItemActionListener,
    fileOrPage: BinderEntity,
    view: View
) {
    mActionListener.onOpenItem(fileOrPage)
}
