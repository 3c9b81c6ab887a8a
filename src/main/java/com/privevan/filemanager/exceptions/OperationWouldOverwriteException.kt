/*
 * Exception with no message or cause, so it is identified only by its class.
 */
package com.privevan.filemanager.exceptions

class OperationWouldOverwriteException : Exception()
