/*
 * Concrete UsbDevice holding six string fields, all empty by default.
 */
package com.example.usbtest.model

class EClerkEco : UsbDevice() {
    var cmd : String = ""
    var sn : String = ""
    var devname : String = ""
    var locname : String = ""
    var period : String = ""
    var shtExt : String = ""
}
