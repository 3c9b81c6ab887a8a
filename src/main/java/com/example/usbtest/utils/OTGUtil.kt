/*
 * Resolves otg paths by walking the tree held in SingletonUsbOtg one name at a time, optionally
 * making missing folders. It also lists a folder's children as FileWrappers tagged OTG and hands
 * each one to the callback.
 */
package com.example.usbtest.utils

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.filesystem.OpenMode
import com.example.usbtest.usb.usb.SingletonUsbOtg

/**
 * Paths "otg:/a/b" name documents under the tree held by [SingletonUsbOtg].
 */
object OTGUtil {
    const val PREFIX_OTG = "otg:/"

    /**
     * Reports each entry of the folder at [path]; nothing when the folder is not there.
     */
    @JvmStatic
    fun getDocumentFiles(path: String, context: Context, fileFound: OnFileFound) {
        val dir = getDocumentFile(path, context, false) ?: return
        for (file in dir.listFiles()) {
            // Trimming the slash first keeps a single separator: "otg:/" with child "a" gives
            // "otg:/a", and "otg:/x/" with "b" gives "otg:/x/b". Folders report size 0.
            val wrapper = FileWrapper(
                path.trimEnd('/') + "/" + file.name,
                file.lastModified(),
                if (file.isDirectory) 0 else file.length(),
                file.isDirectory
            ).apply {
                name = file.name
                mode = OpenMode.OTG
                fullUri = file.uri
            }
            fileFound.onFileFound(wrapper)
        }
    }

    /**
     * The document at [path], or null when a part is missing; with [createRecursive] the missing
     * parts are made as folders.
     */
    @JvmStatic
    fun getDocumentFile(path: String, context: Context, createRecursive: Boolean): DocumentFile? {
        val root = SingletonUsbOtg.getInstance().usbOtgRoot ?: return null
        var document = DocumentFile.fromTreeUri(context, root) ?: return null
        // Empty parts are dropped, so "otg:/" returns the tree root and "otg:/a//b/" walks a and
        // then b. A path without the prefix is walked as it stands.
        for (part in path.removePrefix(PREFIX_OTG).split("/").filter { it.isNotEmpty() }) {
            // An existing child wins, and only with createRecursive is a missing one made. A
            // failed create also ends in null.
            document = document.findFile(part)
                ?: (if (createRecursive) document.createDirectory(part) else null)
                ?: return null
        }
        return document
    }
}
