/*
 * Stand-in (stubs/): Android's USB permission dialog. Robolectric's UsbManager ignores
 * requestPermission; here the user's answer (allow unless a run sets allow = false) comes after
 * the request, as from the real dialog: allowing grants the permission, and either answer sends
 * the app's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
 */
package com.example.usbtest.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {

    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = allow
        Handler(Looper.getMainLooper()).post {
            if (granted) addOrUpdateUsbDevice(device, true)
            pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        }
    }

    companion object {
        /** The answer the dialog gives. */
        var allow = true
    }
}
