/*
 * Hilt application that stores its application context in a static field during onCreate, for code
 * that has no context of its own.
 */
package com.example.usbtest

import android.app.Application
import android.content.Context
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class UsbApp : Hilt_UsbApp() {

    companion object {
        lateinit var context : Context
    }
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }
}
