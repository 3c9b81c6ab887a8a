/*
 * Callback invoked with a FileWrapper, usable as a lambda.
 */
package com.example.usbtest.utils

import com.example.usbtest.filesystem.FileWrapper

fun interface OnFileFound {
    fun onFileFound(file: FileWrapper)
}
