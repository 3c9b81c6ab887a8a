package com.example.usbtest.model

/**
 * Abstract Device subclass adding vid, pid, usbSn and usbName, all empty by default.
 */
abstract class UsbDevice : Device() {
    var vid = ""
    var pid = ""
    var usbSn = ""
    var usbName = ""
}
