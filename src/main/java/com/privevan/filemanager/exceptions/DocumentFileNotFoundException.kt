/*
 * Unchecked exception whose message gives the root URI's path and the requested path.
 */
package com.privevan.filemanager.exceptions

import android.net.Uri

class DocumentFileNotFoundException(rootUri: Uri, path: String) : RuntimeException(String.format("Root uri: %s and path %s", rootUri.path, path))
