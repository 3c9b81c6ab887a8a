/*
 * Abstract base for devices, carrying a name that defaults to empty.
 */
package com.example.usbtest.model

abstract class Device {

    var name : String = ""
}
