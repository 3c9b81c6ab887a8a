/*
 * Edits the settings of an eco or gateway stick through the UI and reads the stick's settings.txt
 * back after saving. topBarAction(4) saves and topBarAction(1) opens the command dialog. written()
 * cuts the file at DATETIME, so the lines after it are not checked.
 */
package com.example.usbtest

import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.usbtest.stubs.UsbPermissionDialog
import com.example.usbtest.stubs.UsbStick
import com.example.usbtest.stubs.UsbStickConnection
import com.example.usbtest.utils.DeviceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class], qualifiers = "w411dp-h4000dp")
class SettingsEditorTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * The switch in the same row as the description text.
     */
    private fun switchOf(description: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(description)))

    /** What the last write put on the stick, up to its DATETIME line. */
    private fun written(stick: UsbStick) = stick.readText(0, "settings.txt").substringBefore("DATETIME=")

    private fun save() = rule.topBarAction(4).performClick()

    @Test
    fun editsFieldsSwitchesAndChoicesAndSavesThem() {
        val eco = stick("eco")
        launchApp(eco).use {
            rule.onNodeWithText("Склад 1").performTextReplacement("Склад 2")
            // Opens the baud-rate choice at its shown value and picks 115200, which the file then
            // stores as BAUDRATE=7.
            rule.onNodeWithText("38400").performClick()
            rule.onNodeWithText("115200").performClick()
            switchOf("Авто-калибровка по СO2").performClick()
            // The ping address field is enabled with this stick's settings.
            rule.onNodeWithText("8.8.4.4").assertIsEnabled()
            save()
            val saved = eco.readText(0, "settings.txt")
            listOf("DEVNAME=Склад 2\n", "BAUDRATE=7\n", "ASC=1\n", "PING_IP=8.8.4.4\n", "MQTT_CONTENT={\"t\":%1.0}\n").forEach {
                // A line must start the file or follow a newline, so a key that merely ends with
                // the same text does not count.
                assertTrue(it, saved.startsWith(it) || saved.contains("\n$it"))
            }
            assertTrue(saved.contains("\nDATETIME="))
            // The written part leaves out TEMP and WIFI_CONN entries.
            assertFalse(written(eco).contains("TEMP=") || written(eco).contains("WIFI_CONN="))
            // Saving also rewrites autorun.inf to begin with STOPDISK.
            assertTrue(eco.readText(0, "autorun.inf").startsWith("STOPDISK"))
        }
    }

    @Test
    fun fractionAndIpFieldsGetADecimalKeyboardAndIntegerFieldsNot() {
        launchApp(stick("eco")).use { scenario ->
            fun inputType(text: String): Int {
                rule.onNodeWithText(text).performClick()
                val info = EditorInfo()
                // The focused field fills the EditorInfo with its keyboard type.
                scenario.onActivity { it.window.decorView.findFocus().onCreateInputConnection(info) }
                return info.inputType
            }
            val decimal = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Fractions and IP addresses need the decimal point, while an integer such as 1883
            // gets digits only.
            assertEquals(decimal, inputType("25.5"))
            assertEquals(decimal, inputType("8.8.4.4"))
            assertEquals(InputType.TYPE_CLASS_NUMBER, inputType("1883"))
        }
    }

    @Test
    fun dhcpSwitchLocksTheIpFields() {
        launchApp(stick("gateway-mqtt")).use {
            rule.onNodeWithText("192.168.1.50").assertIsEnabled()
            switchOf("Режим автополучения настроек").performClick()
            // Turning on DHCP disables the address field and stores DHCP_MODE=1.
            rule.onNodeWithText("192.168.1.50").assertIsNotEnabled()
            assertEquals("1", DeviceUtil.groupList.flatMap { it.list }.first { it.name == "DHCP_MODE" }.value)
        }
    }

    @Test
    fun ascOfTwoIsShownReadOnlyAndNotWritten() {
        // Adds ASC=2, a value that the switch does not show.
        val eco = stick("eco") { File(it, "p1/settings.txt").appendText("ASC=2\n") }
        launchApp(eco).use {
            rule.onNodeWithText("не опред").assertExists()
            switchOf("Авто-калибровка по СO2").assertDoesNotExist()
            save()
            // The read-only ASC value is not written back at all.
            assertFalse(written(eco).contains("ASC="))
        }
    }

    @Test
    fun slotChooserSwapsInTheChosenSlot() {
        val gateway = stick("gateway-mqtt")
        launchApp(gateway).use {
            // The slot chooser is the 0 beside the polling label, and item 2 switches the form to
            // slot 2.
            rule.onNode(hasText("0") and hasAnySibling(hasText("Опрос устройства № ------------>"))).performClick()
            rule.onNode(hasText("2") and hasClickAction()).performClick()
            assertEquals(2, DeviceUtil.elem.value)
            rule.onNode(hasText("2") and hasAnySibling(hasText("Опрос устройства № ------------>"))).assertExists()
            // The field showing 3 belongs to slot 2 and is saved as ID02.
            rule.onNodeWithText("3").performTextReplacement("9")
            save()
            val saved = written(gateway)
            // ID02 and S02 stay adjacent, and no GW key is written.
            assertTrue(saved.contains("\nID02=9\nS02=2\n"))
            assertFalse(saved.contains("GW="))
        }
    }

    @Test
    fun aCommandIsWrittenAsNumberedInTheDialog() {
        val eco = stick("eco")
        launchApp(eco).use {
            rule.topBarAction(1).performClick()
            rule.onNodeWithText("Удалить архив").performClick()
            // The chosen command is written as its number, CMD=2, followed only by DATETIME.
            rule.onNodeWithText("OK").performClick()
            assertTrue(eco.readText(0, "settings.txt").matches(Regex("CMD=2\nDATETIME=\\d+\n")))
            rule.topBarAction(1).performClick()
            // OK without a choice writes CMD=1.
            rule.onNodeWithText("OK").performClick()
            assertTrue(eco.readText(0, "settings.txt").startsWith("CMD=1\nDATETIME="))
        }
    }

    @Test
    fun factoryResetWritesTheDefaults() {
        val gateway = stick("gateway-mqtt")
        launchApp(gateway).use {
            rule.topBarAction(1).performClick()
            rule.onNodeWithText("Сброс на заводские настройки").assertExists()
            // On a gateway, confirming the reset writes default settings instead of a CMD line.
            rule.onNodeWithText("OK").performClick()
            val saved = written(gateway)
            // 0_ADDR4=1006 matches the default checked in the specification test.
            listOf("ANSTIME=50\n", "TCPIP_HOST=192.168.0.254\n", "MQTT_TOPIC=/user/data\n", "ID05=0\n", "0_ADDR4=1006\n").forEach {
                assertTrue(it, saved.contains(it))
            }
            assertFalse(saved.contains("CMD="))
        }
    }
}
