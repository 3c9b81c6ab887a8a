/*
 * Tags a FileWrapper; OTGUtil sets OTG on every entry it lists.
 */
package com.example.usbtest.filesystem

/**
 * Where a FileWrapper lives: in the picked document tree (OTG) or on the file system (FILE).
 */
enum class OpenMode {
    OTG, FILE
}
