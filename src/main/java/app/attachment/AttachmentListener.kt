/*
 * Presenter for an AttachmentActions view that takes the submitted text fields, files and
 * userMeetTimestamp in one call.
 */
package app.attachment

import app.files.FileInfo
import app.ui.base.Presenter

interface AttachmentListener : Presenter<AttachmentActions, Void> {

    fun onSubmit(
        title: String,
        description: String,
        tag: String,
        link: String,
        files: List<FileInfo>,
        userMeetTimestamp: Long,
    )

}
