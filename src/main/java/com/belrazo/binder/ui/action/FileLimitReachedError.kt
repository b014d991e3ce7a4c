/*
 * Error value holding how many files stayed unattached; equality compares that count.
 */
package com.belrazo.binder.ui.action

data class FileLimitReachedError(val unattachedFilesCount: Int)
