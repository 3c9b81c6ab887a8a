package com.privevan.filemanager.utils

import java.io.File

/**
 * True when one of these paths names the same place as [path]; a trailing slash does not count.
 */
fun List<String>.containsPath(path: String): Boolean = any { File(it) == File(path) }
