/*
 * Exception whose message is supplied by the caller and may be null.
 */
package com.privevan.filemanager.exceptions

class ShellCommandInvalidException(override val message: String?) : Exception()
