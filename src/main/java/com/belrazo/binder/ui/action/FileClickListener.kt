package com.belrazo.binder.ui.action

import app.files.FileInfo

/**
 * Receives taps on a file row, given the bound FileInfo.
 */
interface FileClickListener {
    /**
     * On file clicked callback
     * @param file the clicked file
     */
    fun onFileClicked(file: FileInfo)
}
