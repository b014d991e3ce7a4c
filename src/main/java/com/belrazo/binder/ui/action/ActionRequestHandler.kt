package com.belrazo.binder.ui.action

import android.widget.ImageView
import app.model.docs.DocumentList
import app.model.docs.DSEnvelope as EnvelopeResponse
import app.model.docs.DSRecipientList as RecipientListResponse
import app.model.docs.DSRecipientViewRequestBody as RecipientViewRequest
import app.model.docs.DSRecipientView as RecipientViewResponse
import app.model.docs.UserCredentials
import java.io.File

/**
 * Backend operations for document and signature actions. Every request reports its result only
 * through the given callbacks, with failures as an error code and message.
 */
interface ActionRequestHandler {
    /**
     * Download file from specified board
     *
     * @param credentials User credentials
     * @param boardId Board id
     * @param recipientViewRequest The recipient view request
     * @param onSuccess Success callback which is invoked with the response.
     * @param onFailure Failure callback which is invoked with errorCode and errorMsg
     */
    fun downloadFile(
        credentials: UserCredentials,
        boardId: String,
        recipientViewRequest: RecipientViewRequest,
        onSuccess: (RecipientViewResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Upload file to specified board with parent folder id
     *
     * @param credentials User credentials
     * @param boardId Board id
     * @param parentId Parent folder id
     * @param document The document to upload
     * @param onSuccess Success callback which is invoked with uploaded file.
     * @param onFailure Failure callback which is invoked with errorCode and errorMsg
     */
    fun uploadFile(
        credentials: UserCredentials,
        boardId: String,
        parentId: String,
        document: DocumentList.Item,
        onSuccess: (File) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Commit the action
     *
     * @param credentials User credentials
     * @param boardId Board id
     * @param requestName The request name
     * @param templateId The template id
     * @param signers The signers
     * @param emailSubject The email subject
     * @param emailMessage The email message
     * @param onSuccess Success callback which is invoked with the response.
     * @param onFailure Failure callback which is invoked with errorCode and errorMsg
     */
    fun commitAction(
        credentials: UserCredentials,
        boardId: String,
        requestName: String,
        templateId: Long,
        signers: List<RecipientListResponse.Item>,
        emailSubject: String,
        emailMessage: String,
        onSuccess: (EnvelopeResponse) -> Unit,
        onFailure: (Int, String) -> Unit
    )

    /**
     * Load thumbnail for the specified document
     *
     * @param credentials User credentials
     * @param boardId Board id
     * @param pageId Page id
     * @param document The document
     * @param size Thumbnail size
     * @param image ImageView to show this thumbnail
     */
    fun loadThumbnail(
        credentials: UserCredentials,
        boardId: String,
        pageId: String,
        document: DocumentList.Item,
        size: Int,
        image: ImageView
    )

    /**
     * Retry callback
     *
     * @param credentials User credentials
     * @param successCallback Success callback
     * @param failureCallback Failure callback which is invoked with errorCode and errorMsg
     */
    fun onRetry(
        credentials: UserCredentials,
        successCallback: () -> Unit,
        failureCallback: (Int, String) -> Unit
    )

    /**
     * Cancel callback
     */
    fun onCancel()
}
