package com.example.usbtest.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseFileTest {
    private fun setting(name: String) = DeviceUtil.groupList.flatMap { it.list }.find { it.name == name }

    private fun start(pid: Int, lines: List<String>) {
        DeviceUtil.pid = pid
        DeviceUtil.parsePid()
        DeviceUtil.createInterface()
        FileUtil.parseFile(lines)
    }

    @Test
    fun valuesTakeTheTextAfterTheEqualsSignUpToAComma() {
        start(1797, listOf("SLAVEID=12,8", "PERIOD=5", "PERIOD=7", "DEVNAME", "NTP_HOST=a=b"))
        assertEquals("12", setting("SLAVEID")!!.value)
        assertEquals("7", setting("PERIOD")!!.value)
        assertEquals("DEVNAME", setting("DEVNAME")!!.value)
        assertEquals("a=b", setting("NTP_HOST")!!.value)
        assertEquals("", setting("LOCNAME")!!.value)
    }

    @Test
    fun aGatewaysSerialAndFirmwareMoveToTheInfoList() {
        start(2051, listOf("SERIAL_NUM=20731", "MAINFW_VERSION=1.10", "ID02=3,1"))
        assertEquals("20731", DeviceUtil.infoList.find { it.name == "SERIAL" }!!.value)
        assertEquals("1.10", DeviceUtil.infoList.find { it.name == "VER" }!!.value)
        assertNull(setting("SERIAL_NUM"))
        assertNull(setting("MAINFW_VERSION"))
        assertEquals("3", DeviceUtil.gtElementList[2].list.find { it.name == "ID02" }!!.value)
    }

    @Test
    fun anLteEcosImeiAndIccidMoveToTheInfoList() {
        start(8 + 1024, listOf("IMEI=860000000000001", "ICCID=8970100000000000001"))
        assertEquals("860000000000001", DeviceUtil.infoList.find { it.name == "IMEI" }!!.value)
        assertEquals("8970100000000000001", DeviceUtil.infoList.find { it.name == "ICCID" }!!.value)
        assertNull(setting("IMEI"))
    }
}
