/*
 * Exercises a gateway's MQTT specifications through the UI and through the SpecUtil, DeviceUtil
 * and FileUtil globals directly. Each specification has direct settings and numbered queries of
 * four fields, saved under keys of the form spec_FIELDquery. The non-UI tests rebuild those
 * globals before reading them.
 */
package com.example.usbtest

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.usbtest.model.SettingType
import com.example.usbtest.stubs.UsbPermissionDialog
import com.example.usbtest.stubs.UsbStickConnection
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class], qualifiers = "w411dp-h2000dp")
class MqttSpecificationsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Fields of query q of specification spec, read from the global list.
     */
    private fun query(spec: Int, q: Int) = SpecUtil.gtSpecList[spec].queryList[q].list

    @Test
    fun specificationsAreShownEditedAndSavedToTheStick() {
        val gateway = stick("gateway-mqtt")
        launchApp(gateway).use {
            // The list action opens the specifications screen; pressed again at the end, it
            // returns to the MQTT client settings.
            rule.topBarAction(2).performClick()
            rule.onNodeWithText("Спецификация 0").assertExists()
            rule.onNodeWithText("{\"addr\":%a,\"temp\":%1.0,\"rh\":%1.1}").assertExists()

            // The first "0" opens a chooser whose item 4 switches to query 4 of specification 0,
            // as the saved 0_…4 keys show.
            rule.onAllNodesWithText("0")[0].performClick()
            rule.onNodeWithText("4").performClick()
            rule.onNodeWithText("TIME").performClick()
            rule.onNodeWithText("FLOAT32").performClick()
            rule.onNodeWithText("16").performClick()
            rule.onAllNodesWithText("2").onLast().performClick()
            rule.onNodeWithText("40").performTextReplacement("1234")
            // The type choice still reads FLOAT32 after the address edit.
            rule.onNodeWithText("FLOAT32").assertExists()
            rule.topBarAction(4).performClick()

            val lines = gateway.readText(0, "settings.txt").lines()
            // Stored values are numbers rather than the labels clicked, and unedited keys such as
            // 1_ADDR0 are written too.
            assertTrue(listOf("0_TYPE4=7", "0_FUNC4=2", "0_ADDR4=1234", "0_QUANTITY4=2", "1_ADDR0=1",
                "0_MQTTCONTENT={\"addr\":%a,\"temp\":%1.0,\"rh\":%1.1}").all { it in lines })

            rule.topBarAction(2).performClick()
            rule.onNodeWithText("Настройка MQTT-клиента").assertExists()
        }
    }

    @Test
    fun defaultsAreKeyedBySpecQueryAndField() {
        SpecUtil.addSpecifications()
        assertEquals(listOf("0_TYPE4", "0_FUNC4", "0_ADDR4", "0_QUANTITY4"), query(0, 4).map { it.name })
        // The third field of query 4 is ADDR with default 1006, the same 0_ADDR4=1006 that the
        // factory reset writes.
        assertEquals("1006", query(0, 4)[2].default)
        assertEquals("2_MQTTCONTENT" to SpecUtil.defValSpecs["22"], SpecUtil.gtSpecList[2].list[2].let { it.name to it.default })
        // Every default must be usable: a ChoiceString default is one of its items, and a Choice
        // default is an index into them. Any other default must parse as an Int, or the test
        // fails.
        SpecUtil.gtSpecList.flatMap { it.queryList }.flatMap { it.list }.forEach {
            when (it.type) {
                SettingType.ChoiceString -> assertTrue(it.default in it.choiceList)
                SettingType.Choice -> assertTrue(it.default.toInt() in it.choiceList.indices)
                else -> it.default.toInt()
            }
        }
    }

    @Test
    fun choiceStringStoresTheItemTextAndChoiceMinPlusIndex() {
        SpecUtil.addSpecifications()
        val (type, func, _, quantity) = query(1, 0)
        val expanded = mutableStateOf(true)
        // Each call builds the click handler for item index 3 (index 1 further down), and the
        // trailing () runs it at once.
        MainActivityChoiceOptionClick(func, expanded, mutableIntStateOf(0), 3)()
        MainActivityChoiceOptionClick(quantity, expanded, mutableIntStateOf(0), 3)()
        type.min = 1f
        type.max = 10f
        // With min 1, index 3 stores 1 + 3 = 4 for the type.
        MainActivityChoiceOptionClick(type, expanded, mutableIntStateOf(0), 3)()
        assertEquals(listOf("16", "3", "4"), listOf(func.value, quantity.value, type.value))
        func.max = 4f
        MainActivityChoiceOptionClick(func, expanded, mutableIntStateOf(0), 1)()
        // The click also closes the menu, setting expanded to false.
        assertEquals("1" to false, func.value to expanded.value)
        rule.waitForIdle() // Compose takes these state writes on the main looper: let it, before the looper is reset
    }

    @Test
    fun parseKeepsCommasForSpecificationsAndCutsThemForGroups() {
        // Sets the pid and rebuilds the groups, so that MQTT_TOPIC exists to be filled.
        DeviceUtil.pid = 2051
        DeviceUtil.parsePid()
        DeviceUtil.createInterface()
        FileUtil.parseFile(listOf("MQTT_TOPIC=/a,b", "1_MQTTCONTENT={\"t\":%1,\"h\":%2}", "1_FUNC3=16", "2_ADDR4=7,8"))
        val topic = DeviceUtil.groupList.flatMap { it.list }.first { it.name == "MQTT_TOPIC" }
        // A group setting keeps only the text before the first comma.
        assertEquals("/a", topic.value)
        // Specification settings and query fields keep their commas, so the template and "7,8"
        // come back whole.
        assertEquals("{\"t\":%1,\"h\":%2}", SpecUtil.gtSpecList[1].list[2].value)
        assertEquals("16" to "7,8", query(1, 3)[1].value to query(2, 4)[2].value)
    }
}
