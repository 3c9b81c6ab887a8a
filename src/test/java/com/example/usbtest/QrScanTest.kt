/*
 * Checks QR scanning on a gateway's settings screen. The first OK button scans a cloud login and
 * password, and the second scans a sensor's name, serial and MAC into the chosen slot. QrScanner
 * feeds the activity a scan result, and each test then saves and reads settings.txt back from the
 * stick to see what was stored.
 */
package com.example.usbtest

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.usbtest.stubs.QrScanner
import com.example.usbtest.stubs.UsbPermissionDialog
import com.example.usbtest.stubs.UsbStick
import com.example.usbtest.stubs.UsbStickConnection
import com.example.usbtest.utils.DeviceUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class], qualifiers = "w411dp-h9000dp")
class QrScanTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Four lines: a fixed header, the name, the serial and a colon-separated MAC.
     */
    private val sensor = "Garvimex BT\nДатчик 7\n12345\nAA:BB:CC:DD:EE:FF"

    /** The chosen slot outlives the test; set back in an applied snapshot so that Compose stays idle. */
    @After
    fun firstSlot() {
        scenario.close()
        Snapshot.withMutableSnapshot { DeviceUtil.elem.value = 0 }
    }

    /**
     * Launches with the stick and keeps both the scenario and the activity, for scanning and for
     * teardown.
     */
    private fun start(stick: UsbStick = stick("gateway-bt-cloud")) = stick.also { scenario = launchApp(it).onActivity { a -> activity = a } }

    /** Presses the QR row's OK (0: cloud, 1: sensor slot) and lets the scanner read [text]. */
    private fun scan(button: Int, text: String) {
        rule.onAllNodesWithText("OK")[button].performClick()
        QrScanner.read(activity, text)
    }

    /** Saves, and checks the stick's settings.txt for [lines]. */
    private fun assertSaved(stick: UsbStick, vararg lines: String) {
        rule.topBarAction(4).performClick()
        val saved = stick.readText(0, "settings.txt").lines()
        // A failing assertion message names the missing line together with the whole saved file.
        lines.forEach { assertTrue("$it in $saved", it in saved) }
    }

    private fun assertShown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    @Test
    fun cloudScanFillsLoginAndPassword() {
        val stick = start()
        // Four colon-separated parts, with the login and password as the last two.
        scan(0, "relsibcloud:x:LOGIN:PASSWORD")
        assertShown("LOGIN", "PASSWORD")
        assertSaved(stick, "RELSIBCLOUD_LOGIN=LOGIN", "RELSIBCLOUD_PWD=PASSWORD")
    }

    @Test
    fun qrButtonsSitAfterTheirDescription() {
        start()
        listOf(0, 1).forEach {
            val button = rule.onAllNodesWithText("OK")[it].getBoundsInRoot()
            val description = rule.onAllNodesWithText("Сканировать QR-CODE")[it].getBoundsInRoot()
            assertTrue(button.left >= description.right)
        }
    }

    @Test
    fun sensorScanFillsNameSerialAndMacOfSlot0() {
        val stick = start()
        scan(1, sensor)
        // The MAC is shown and saved without its colons: AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        assertShown("Датчик 7", "12345", "AABBCCDDEEFF")
        // Slot 0 in the new gateway format uses the keys M00, N00 and SERIAL00.
        assertSaved(stick, "M00=AABBCCDDEEFF", "N00=Датчик 7", "SERIAL00=12345")
    }

    @Test
    fun scansOfOtherShapesChangeNothing() {
        val stick = start()
        // Three parts, five parts and a different prefix are all ignored.
        listOf("relsibcloud:x:LOGIN", "cloud:x:LOGIN:PASSWORD", "relsibcloud:x:LO:GIN:PASSWORD").forEach { scan(0, it) }
        rule.onAllNodesWithText("OK")[0].performClick()
        // A result that carries raw bytes and no text changes nothing either.
        QrScanner.answer(activity, Activity.RESULT_OK, Intent().putExtra("quickie-bytes", byteArrayOf(1, 2)).putExtra("quickie-type", 0))
        // A missing MAC line, a different header, a lower-case header and a short MAC each bring
        // the format-error toast.
        listOf("Garvimex\nДатчик\n12345", "Sensor\nДатчик\n12345\nAA:BB:CC:DD:EE:FF", "garvimex\nДатчик\n12345\nAA:BB:CC")
            .forEach {
                // Cleared first so that the assertion sees this scan's toast and not an earlier
                // one.
                ShadowToast.reset()
                scan(1, it)
                assertEquals("Ошибка считывания: неверный формат QR", ShadowToast.getTextOfLatestToast())
            }
        // The stick's own values are still shown and saved unchanged.
        assertShown("user", "passwordl", "Холодильник", "A1B2C3D4E5F6")
        assertSaved(stick, "RELSIBCLOUD_LOGIN=user", "RELSIBCLOUD_PWD=passwordl", "M00=A1B2C3D4E5F6", "N00=Холодильник")
    }

    @Test
    fun oldGatewayFormatFillsNameAndMacKeysOfTheChosenSlot() {
        // Setting MAINFW_VERSION to 1.11 puts the app in the old gateway format.
        val stick = start(stick("gateway-bt-cloud") { folder ->
            File(folder, "p1/settings.txt").run { writeText(readText().replace("MAINFW_VERSION=1.12", "MAINFW_VERSION=1.11")) }
        })
        // The slot chooser reads 0; excluding text-input nodes skips fields that also show 0.
        rule.onNode(hasText("0") and !hasSetTextAction()).performClick()
        // Only the 7 inside the open popup, not one elsewhere on screen.
        rule.onNode(hasText("7") and hasAnyAncestor(isPopup())).performClick()
        assertShown("NAME07", "MAC07")
        scan(1, sensor)
        assertShown("7", "Датчик 7", "12345", "AABBCCDDEEFF")
        // Old-format keys are NAME and MAC plus the slot number, while slot 0's serial stays 1001.
        assertSaved(stick, "MAC07=AABBCCDDEEFF", "NAME07=Датчик 7", "SERIAL07=12345", "SERIAL00=1001")
    }

    @Test
    fun cancelMissingPermissionAndErrorShowTheirToasts() {
        start()
        // For each button, a cancel, a missing permission and a scanner error each show their own
        // toast.
        listOf(
            0 to listOf("Отмена", "Не приняты разрешения", "Ошибка"),
            1 to listOf("Отмена", "Нет разрешений", "Ошибка сканирования"),
        ).forEach { (button, toasts) ->
            listOf(Activity.RESULT_CANCELED, QrScanner.MISSING_PERMISSION, QrScanner.ERROR).zip(toasts).forEach { (code, toast) ->
                rule.onAllNodesWithText("OK")[button].performClick()
                QrScanner.answer(activity, code)
                assertEquals(toast, ShadowToast.getTextOfLatestToast())
            }
        }
        // None of these answers changes the stick's values.
        assertShown("user", "Холодильник")
    }
}
