/*
 * Exception with no message or cause; callers tell it apart by its type.
 */
package com.privevan.filemanager.exceptions

class NotAllowedException : Exception()
