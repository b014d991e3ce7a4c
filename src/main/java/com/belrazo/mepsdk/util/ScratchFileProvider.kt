/*
 * Builds this FileProvider subclass's authority from ApplicationDelegate.getAppPackageName() plus
 * ".ScratchFileProvider", and resolves paths in a "scratchspace" folder under the app cache
 * directory. createFile only builds a File object and creates nothing on disk.
 */
package com.belrazo.mepsdk.util

import android.content.Context
import androidx.core.content.FileProvider
import app.kit.ApplicationDelegate
import java.io.File
import java.security.SecureRandom
import kotlin.math.abs

class ScratchFileProvider : FileProvider() {
    companion object {
        private val random = SecureRandom()
        fun getRandom(): SecureRandom = random

        fun getAuthority(): String? {
            return ApplicationDelegate.getAppPackageName() + ".ScratchFileProvider"
        }

        fun getDirectory(context: Context): File {
            return File(context.cacheDir, "scratchspace")
        }

        /**
         * 在临时目录下生成文件路径
         *
         * @param fileName  文件名，为空时随机生成
         * @param extension 扩展名，仅在随机生成文件名时使用
         * @return 对应的文件对象（不会在磁盘上创建）
         */
        fun createFile(fileName: String?, extension: String?): File {
            val context: Context = ApplicationDelegate.getContext()
            var name = fileName
            if (name.isNullOrEmpty()) {
                // A missing name becomes the absolute value of a random long, a dot and the
                // extension: 48213 with "jpg" gives "48213.jpg".
                val l: Long = abs(getRandom().nextLong())
                name = l.toString() + "." + extension
            }
            val file = File(getDirectory(context), name!!)
            return file
        }
    }
}
