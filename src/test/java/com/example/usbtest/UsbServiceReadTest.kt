/*
 * Reads example sticks straight through UsbServiceImpl, without the UI, and checks what
 * DeviceUtil's globals hold afterwards. Each read plugs in a fresh copy, lets the permission
 * answer arrive, reads and pulls the stick out. Several reads in one test therefore see the
 * globals overwritten stick by stick.
 */
package com.example.usbtest

import com.example.usbtest.stubs.UsbPermissionDialog
import com.example.usbtest.stubs.UsbStickConnection
import com.example.usbtest.utils.DeviceUtil
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import com.github.mjdev.libaums.fs.FileSystemFactory
import me.jahnen.libaums.javafs.JavaFsFileSystemCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbStickConnection::class, UsbPermissionDialog::class])
class UsbServiceReadTest {
    /** Reads a stick as MainActivity does, with the javafs creator registered, then pulls it out. */
    private fun read(name: String, change: (File) -> Unit = {}): List<String>? {
        FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())
        val service = UsbServiceImpl()
        val stick = stick(name, change)
        stick.plugIn(app)
        // Finding the device asks for permission, and idling the looper delivers the answer before
        // readFile.
        service.findDevice()
        ShadowLooper.idleMainLooper()
        // The result is null when nothing was read, and the stick is pulled out either way.
        return service.readFile().also { stick.pullOut(app) }
    }

    /**
     * Throws a NullPointerException when no info entry has that name.
     */
    private fun info(name: String) = DeviceUtil.infoList.find { it.name == name }!!.value

    @Test
    fun statusFilesOfPartitionTwoFillInfoAndStatuses() {
        // An empty file 0077 on partition 2 gives serial 77.
        val lines = read("gateway-bt-cloud") { File(it, "p2/0077").writeText("") }!!
        assertTrue(lines.contains("RELSIBCLOUD_DESC=Аптека 5"))
        assertEquals("77", info("SERIAL"))
        assertTrue(DeviceUtil.cloud)
        assertEquals("Ошибка подключения", DeviceUtil.cloudStatusList.find { it.value == "true" }!!.desc)
        assertEquals(listOf("CPU: 31%", "RAM: 62%", "ROM: 18%"), DeviceUtil.monitor)

        // Reading a second stick replaces the info and statuses in the same globals.
        read("eco")
        assertEquals("0042", info("SERIAL"))
        assertEquals("22.5", info("T"))
        assertEquals(listOf("ONLINE"), DeviceUtil.wifiStatusList.filter { it.value == "true" }.map { it.name })
        assertEquals("Публикация прошла успешно", DeviceUtil.cloudStatusList.find { it.value == "true" }!!.desc)
    }

    @Test
    fun theGatewayFormatFollowsMainFwVersion() {
        read("gateway-bt-cloud")
        assertEquals("1.12", info("VER"))
        assertTrue(DeviceUtil.isNewGatewayFormat)
        // Version 1.11 gives the old format, and a file without the version key reports 1.10 and
        // the old format.
        read("gateway-bt-cloud") { File(it, "p1/settings.txt").writeText("MAINFW_VERSION=1.11\n") }
        assertEquals(false, DeviceUtil.isNewGatewayFormat)
        read("gateway-bt-cloud") { File(it, "p1/settings.txt").writeText("SLAVEID=1\n") }
        assertEquals("1.10", info("VER"))
        assertEquals(false, DeviceUtil.isNewGatewayFormat)
    }

    @Test
    fun theCo2ReadingOfAStickIsShownAfterAStickWithoutCo2() {
        // With pid 1541, the interface has no CO2 entry.
        read("eco") { File(it, "stick.properties").run { writeText(readText().replace("pid=1797", "pid=1541")) } }
        DeviceUtil.createInterface()
        assertTrue(DeviceUtil.infoList.none { it.name == "CO2" })
        read("eco")
        // The next stick's reading gets its CO2 entry back.
        assertEquals("650", info("CO2"))
    }

    @Test
    fun withoutPermissionOrSettingsNothingIsRead() {
        // A stick without settings.txt reads as null.
        assertNull(read("eco") { File(it, "p1/settings.txt").delete() })
        UsbPermissionDialog.allow = false
        // allow is global, so finally restores it for the other tests even when the assertion
        // fails.
        try {
            assertNull(read("eco"))
        } finally {
            UsbPermissionDialog.allow = true
        }
    }
}
