package com.example.usbtest.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceUtilTest {
    private fun device(pid: Int): String {
        DeviceUtil.pid = pid
        DeviceUtil.parsePid()
        return DeviceUtil.getDeviceName()
    }

    @Test
    fun pidBitsGiveTheKindAndName() {
        assertEquals("EClerk-Eco-M-RHTC-11-RS-WiFi", device(1 + 4 + 256 + 512 + 1024))
        assertTrue(DeviceUtil.ECO && !DeviceUtil.GATEWAY && !DeviceUtil.DWT_IVIT)
        assertEquals("EClerk-Eco-M-RHT-01-LTE-e", device(8 + 128 + 1024))

        assertEquals("GW-RS/E", device(1 + 2 + 2048))
        assertTrue(DeviceUtil.GATEWAY && DeviceUtil.MQTT)
        assertEquals("GW-Bl-RS/E-1", device(1 + 2 + 16 + 64 + 2048))
        assertTrue(DeviceUtil.GATEWAY && !DeviceUtil.MQTT)

        assertEquals("IVIT-M.-RS", device(1 + 1024 + 2048))
        assertTrue(DeviceUtil.DWT_IVIT && !DeviceUtil.ECO && !DeviceUtil.GATEWAY)
        assertEquals("DVT-03.-E", device(2 + 128 + 1024 + 2048))

        assertEquals("error", device(1 + 2 + 4))
        assertFalse(DeviceUtil.ECO || DeviceUtil.GATEWAY || DeviceUtil.DWT_IVIT)
    }

    @Test
    fun anMqttGatewayHasOneBrokerHost() {
        device(1 + 2 + 2048)
        DeviceUtil.createInterface()
        assertEquals(1, DeviceUtil.groupList.flatMap { it.list }.count { it.name == "MQTT_HOST" })
    }

    @Test
    fun gatewaySlotsFollowTheVariantAndTheKeyFormat() {
        device(1 + 2 + 2048)
        DeviceUtil.createInterface()
        assertEquals(30, DeviceUtil.gtElementList.size)
        assertEquals(listOf("ID29", "S29"), DeviceUtil.gtElementList[29].list.map { it.name })

        device(1 + 2 + 16 + 64 + 2048)
        DeviceUtil.isNewGatewayFormat = true
        DeviceUtil.createInterface()
        assertEquals(listOf("BUTTON", "M05", "N05", "Z05", "Q05", "SERIAL05"), DeviceUtil.gtElementList[5].list.map { it.name })
        DeviceUtil.isNewGatewayFormat = false
        DeviceUtil.createInterface()
        assertEquals(listOf("BUTTON", "MAC05", "NAME05", "ZONE05", "Q05", "SERIAL05"), DeviceUtil.gtElementList[5].list.map { it.name })
    }
}
