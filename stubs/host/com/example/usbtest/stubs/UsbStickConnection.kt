/*
 * Stand-in (stubs/): the host's USB connection to a plugged-in UsbStick. Robolectric's own
 * connection only pipes bytes; this one hands bulk transfers to the stick's controller by
 * endpoint direction and answers GET MAX LUN with 0.
 */
package com.example.usbtest.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class UsbStickConnection : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private fun stick(): ScsiDevice? =
        DEVICES[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation
    override fun claimInterface(intf: UsbInterface?, force: Boolean) = true

    @Implementation
    override fun releaseInterface(intf: UsbInterface?) = true

    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (request == 0xFE && buffer != null && length > 0) {
            buffer[0] = 0
            return 1
        }
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val stick = stick() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) stick.bulkIn(buffer, offset, length)
        else stick.bulkOut(buffer, offset, length)
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    companion object {
        /** The plugged-in sticks by device name. */
        val DEVICES = mutableMapOf<String, ScsiDevice>()
    }
}
