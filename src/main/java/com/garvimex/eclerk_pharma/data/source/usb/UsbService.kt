/*
 * Contract for finding a USB device, reading or writing its file, and closing or clearing it.
 */
package com.garvimex.eclerk_pharma.data.source.usb

import java.io.IOException

interface UsbService {
    fun findDevice()
    @Throws(IOException::class)
    fun closeDevice()
    fun clearDevice()
    /**
     * Nullable result: callers must handle null.
     */
    fun readFile() : List<String>?
    @Throws(IOException::class)
    fun writeFile(text: String) : Boolean
}
