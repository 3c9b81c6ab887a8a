/*
 * Checks which screen the app shows as sticks are plugged in, pulled out or refused. It also
 * checks the info and monitor dialogs of the settings screen.
 */
package com.example.usbtest

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.usbtest.stubs.UsbPermissionDialog
import com.example.usbtest.stubs.UsbStickConnection
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class])
class UsbStickTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * allow is global state, so a test that denies permission must not leave it denied.
     */
    @After
    fun allowAgain() {
        UsbPermissionDialog.allow = true
    }

    @Test
    fun startsOnTheSettingsReadFromTheStick() {
        launchApp(stick("eco")).use {
            rule.onNodeWithText("Общие настройки").assertExists()
            rule.onNodeWithText("Склад 1").assertExists()
            rule.onNodeWithText("38400").assertExists()
        }
    }

    @Test
    fun pluggingInShowsTheSettingsAndPullingOutTheHelpScreen() {
        launchApp().use {
            // With nothing plugged in, the help screen with the version text is shown.
            rule.onNodeWithText("Версия 1.2.0").assertExists()
            val eco = stick("eco")
            // Plugging in while the app runs switches to the settings, and pulling out goes back.
            eco.plugIn(app)
            rule.onNodeWithText("Общие настройки").assertExists()
            eco.pullOut(app)
            rule.onNodeWithText("Версия 1.2.0").assertExists()
        }
    }

    @Test
    fun aDeniedPermissionShowsTheHelpScreen() {
        launchApp(stick("eco")).use {
            // The first stick was already allowed, and only the second plug-in is refused. The app
            // then drops the settings screen for the help screen.
            UsbPermissionDialog.allow = false
            stick("gateway-mqtt").plugIn(app)
            rule.onNodeWithText("Версия 1.2.0").assertExists()
            rule.onNodeWithText("Общие настройки").assertDoesNotExist()
        }
    }

    @Test
    fun infoDialogShowsTypeInfoAndStatuses() {
        launchApp(stick("eco")).use {
            rule.topBarAction(0).performClick()
            rule.onNodeWithText("Информация о приборе").assertExists()
            // These are matched as substrings, since the texts sit inside longer dialog lines.
            listOf("Тип: EClerk-Eco-M-RHTC-11-RS-WiFi", "Серийный номер: 0042", "Влажность: 45 %", "Tемпература: 22.5 °C", "Статус Wi-Fi:\nВ сети",
                "Публикация прошла успешно").forEach {
                rule.onNodeWithText(it, substring = true).assertExists()
            }
        }
    }

    @Test
    fun monitorActionListsMonitorTxt() {
        launchApp(stick("gateway-mqtt")).use {
            rule.topBarAction(3).performClick()
            rule.onNodeWithText("Данные на момент подключения к шлюзу").assertExists()
            // The three monitor lines appear together, joined by line breaks.
            rule.onNodeWithText("CPU: 12%\nRAM: 40%\nROM: 55%", substring = true).assertExists()
        }
    }
}
