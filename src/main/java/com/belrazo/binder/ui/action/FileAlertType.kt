/*
 * Alert kinds for files: a large file, dismissing that alert, and disallowed length or type.
 */
package com.belrazo.binder.ui.action

enum class FileAlertType {
    LARGE_FILE_ALERT, DISMISS_LARGE_FILE_ALERT, CONTENT_LENGTH_NOT_ALLOWED, CONTENT_TYPE_NOT_ALLOWED;
}
