/*
 * Global holder for a SAF root URI and a volume label, both null until set.
 */
package com.privevan.filemanager.filesystem

import android.net.Uri

object SafRootHolder {
    @JvmStatic
    var volumeLabel: String? = null
    @JvmStatic
    var uriRoot: Uri? = null
}
