/*
 * Rewrites paths inside Android/data and Android/obb subfolders into Storage Access Framework
 * URIs, and lists a directory's entries as FileWrapper objects. The absolute data-dir roots are
 * computed once, when the object is initialized, from the primary external storage directory, and
 * remapPathForApi30OrAbove compares paths against them. On API levels above Q, a path strictly
 * under one of those roots becomes a primary-volume document ID, is built into an externalstorage
 * documents URI and sets SafRootHolder.volumeLabel; any other path comes back unchanged.
 * getFilesList reads directories with java.io.File and reports unreadable ones through a log line
 * and a toast.
 */
package com.example.usbtest.filesystem

import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import com.privevan.filemanager.filesystem.SafRootHolder
import com.privevan.filemanager.utils.containsPath
import com.example.usbtest.UsbApp
import java.io.File
import kotlin.jvm.JvmStatic

object PathMapper {


    @JvmField
    val ANDROID_DATA_DIRS = arrayOf("Android/data", "Android/obb")
    /**
     * Absolute forms of ANDROID_DATA_DIRS under the primary external storage directory, filled
     * once in init.
     */
    @JvmField
    val ANDROID_DEVICE_DATA_DIRS: List<String>

    private const val COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS = "com.android.externalstorage.documents"
    private const val STORAGE_PRIMARY = "primary"

    init {
        ANDROID_DEVICE_DATA_DIRS = ANDROID_DATA_DIRS.map {
            File(Environment.getExternalStorageDirectory(), it).absolutePath
        }
    }

    /**
     * Remaps path to SAF path for devices on Android 11+ for the internal storage folders
     * Android/data/<app> and Android/obb/<app>
     * Returns original path otherwise
     *
     * @param path file system path
     * @return remapped path if restricted
     */
    @JvmStatic
    fun remapPathForApi30OrAbove(path: String, openDocumentTree: Boolean = false): String {

        // A path that containsPath matches against the data roots is returned as-is, since listing
        // those roots needs no remap.
        if (ANDROID_DEVICE_DATA_DIRS.containsPath(path)) {
            return path
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            ANDROID_DEVICE_DATA_DIRS.forEach {
                // Only strict descendants of a root are remapped, and the first matching root
                // returns.
                if (path.startsWith(it) && path != it) {
                    /*
                     * Remap is only needed when listing files for the restricted folders
                     * E.g. /storage/emulated/Android/data/com.termux/files
                     *
                     * File listing for Android/data and Android/obb subdirs are not restricted
                     * E.g. /storage/emulated/Android/data
                    */
                    val primaryRoot = Environment.getExternalStorageDirectory().absolutePath
                    // Drops the storage root and the slash after it. If the root were
                    // /storage/emulated/0, then /storage/emulated/0/Android/data/a would give
                    // Android/data/a, and docUri would be primary:Android/data/a.
                    val relativePath = path.substringAfter(primaryRoot).substring(1)
                    val docUri = "$STORAGE_PRIMARY:$relativePath"
                    // Writes the volume label into shared SafRootHolder state before either URI is
                    // returned.
                    SafRootHolder.volumeLabel = STORAGE_PRIMARY
                    // When openDocumentTree is true the result is a document URI, and when it is
                    // false the result is a tree document URI.
                    return if (openDocumentTree)
                        DocumentsContract.buildDocumentUri(
                            COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS,
                            docUri
                        ).toString()
                    else
                        DocumentsContract.buildTreeDocumentUri(
                            COM_ANDROID_EXTERNALSTORAGE_DOCUMENTS,
                            docUri
                        ).toString()
                }
            }
        }
        return path
    }

    fun getFilesList(path: String, showHidden : Boolean) : ArrayList<FileWrapper>{
        val pathFile = File(path)
        val files = ArrayList<FileWrapper>()

        // A missing path or a non-directory yields an empty list without error.
        if (pathFile.exists() && pathFile.isDirectory){
            val filesInPathFile = pathFile.listFiles()
            // listFiles returns null when the directory cannot be read; that case logs, shows a
            // toast and returns an empty list.
            if (filesInPathFile != null){
                for (file in filesInPathFile){
                    // Directories report size 0 instead of File.length().
                    val wrapper = FileWrapper(
                        file.path,
                        file.lastModified(),
                        if (file.isDirectory) 0 else file.length(),
                        file.isDirectory
                    ).apply {
                        name = file.name
                        mode = OpenMode.FILE
                    }
                    // Hidden entries are dropped unless showHidden is set.
                    if (showHidden) {
                        files.add(wrapper)
                    } else if (!file.isHidden) {
                        files.add(wrapper)
                    }
                }
            } else {
                println("Error listing files at [$path]. Access permission denied?")
                Toast.makeText(UsbApp.context, "PERMISSION DENIED", Toast.LENGTH_LONG).show()
            }
        }

        return files
    }
}
