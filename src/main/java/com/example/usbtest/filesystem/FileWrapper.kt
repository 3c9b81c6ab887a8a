/*
 * Describes one listed entry: path, modification time, size and directory flag, plus a later-set
 * name, mode and URI.
 */
package com.example.usbtest.filesystem

import android.net.Uri

class FileWrapper(
    val path: String,
    val lastModified: Long,
    val size: Long,
    val isDirectory: Boolean
) {

    var name: String? = ""

    lateinit var mode: OpenMode

    lateinit var fullUri: Uri
}
