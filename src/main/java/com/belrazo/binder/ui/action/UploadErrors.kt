package com.belrazo.binder.ui.action

// Upload failures, one type per kind of upload, so a handler can tell them apart.
class FileUploadError(errorCode: Int, message: String?) : ActionError(errorCode, message.orEmpty())

class ImageUploadError(errorCode: Int, message: String?) : ActionError(errorCode, message.orEmpty())

class VideoUploadError(errorCode: Int, message: String?) : ActionError(errorCode, message.orEmpty())

class UrlUploadError(errorCode: Int, message: String?) : ActionError(errorCode, message.orEmpty())
