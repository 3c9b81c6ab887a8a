/*
 * Turns USB broadcasts into LiveData flags and calls into the injected service. A permission
 * result sets isGranted; attach sets isAttached and asks the service to find a device; detach
 * clears the device and resets both flags. As a lifecycle observer it registers itself through the
 * application context on ON_CREATE and unregisters on ON_DESTROY.
 */
package com.example.usbtest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import javax.inject.Inject

class UsbBroadcastReceiver @Inject constructor(
    val usbServiceImpl: UsbServiceImpl
) : BroadcastReceiver(), LifecycleObserver {

    /**
     * onReceive compares incoming actions with this string, so senders must use exactly the same
     * value.
     */
    val ACTION_USB_PERMISSION = "usb_permission"

    /**
     * postValue delivers to observers later on the main thread, and only the last value posted
     * before delivery is seen.
     */
    val isGranted = MutableLiveData<Boolean>()
    val isAttached = MutableLiveData<Boolean>()


    override fun onReceive(context: Context?, intent: Intent?) {
        println("INTENT: ${intent?.action}")
        // A null intent throws here; any action not listed below is ignored.
        when (intent!!.action) {
            ACTION_USB_PERMISSION -> {
                // A missing extra counts as denied, so false is posted.
                val permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (permission) {
                    isGranted.postValue(true)
                    println("GRANTED")
                } else {
                    isGranted.postValue(false)
                }
            }
            // findDevice runs straight away, without waiting for a permission result.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                isAttached.postValue(true)
                usbServiceImpl.findDevice()
            }
            // Detach also resets permission, so a device that is plugged in again starts as not
            // granted.
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                isAttached.postValue(false)
                usbServiceImpl.clearDevice()
                isGranted.postValue(false)
            }

        }
    }

    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction(ACTION_USB_PERMISSION)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Uses the application context, so this registration is not tied to an activity and must
        // be undone through the same context. Not exported from API 33, as in the activities, so
        // only this app can send "usb_permission".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) UsbApp.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        else UsbApp.context.registerReceiver(this, filter)
    }

    /**
     * Throws IllegalArgumentException if this receiver is not registered on the application
     * context.
     */
    fun unregisterReceiver(){
        UsbApp.context.unregisterReceiver(this)
    }

     /**
      * Runs only if an owner adds this object as an observer; the findDevice call also catches a
      * device that was already attached, since that device sends no attach broadcast.
      */
     @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
     private   fun onCreate() {
        println("onCreate IN RECEIVER")
        registerReceiver()
         usbServiceImpl.findDevice()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
   private  fun onDestroy() {
         unregisterReceiver()
    }
}
