/*
 * Stand-in (stubs/): the QR camera/scanner. quickie's QRScannerActivity reads codes with the
 * camera, which can't run here; a run answers the scanner the app started instead, with the
 * result intent the real scanner sets and quickie's ScanQRCode parses: RESULT_OK with the code's
 * bytes, text and type, RESULT_CANCELED, MISSING_PERMISSION (2) or ERROR (3, with the exception).
 */
package com.example.usbtest.stubs

import android.app.Activity
import android.content.Intent
import io.github.g00fy2.quickie.QRScannerActivity
import org.robolectric.Shadows.shadowOf

object QrScanner {
    const val MISSING_PERMISSION = 2
    const val ERROR = 3
    private const val TYPE_TEXT = 7

    /** The scanner read a code holding [text]. */
    fun read(activity: Activity, text: String) = answer(activity, Activity.RESULT_OK, Intent()
        .putExtra("quickie-bytes", text.toByteArray())
        .putExtra("quickie-value", text)
        .putExtra("quickie-type", TYPE_TEXT))

    /** The scanner that [activity] started last ends with [resultCode] (and [data]). */
    fun answer(activity: Activity, resultCode: Int, data: Intent? = when (resultCode) {
        ERROR -> Intent().putExtra("quickie-exception", IllegalStateException("camera"))
        else -> null
    }) {
        val started = shadowOf(activity).nextStartedActivityForResult
        check(started?.intent?.component?.className == QRScannerActivity::class.java.name) { "no scanner started" }
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }
}
