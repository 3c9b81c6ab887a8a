package com.example.usbtest.utils

import android.net.Uri
import android.provider.DocumentsContract
import com.example.usbtest.UsbApp
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.filesystem.OpenMode
import com.example.usbtest.stubs.FolderDocuments
import com.example.usbtest.usb.usb.SingletonUsbOtg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FolderDocuments.BundleQuery::class])
class FileUtilTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var tree: Uri

    @Before
    fun stick() {
        File(tmp.root, "settings.txt").writeBytes(
            "DEVNAME=Склад 1\nPERIOD=5\nSLAVEID=12\n".toByteArray(charset("windows-1251")))
        tree = FolderDocuments.register(tmp.root)
        DeviceUtil.pid = 1797
        DeviceUtil.parsePid()
        DeviceUtil.createInterface()
    }

    private fun value(name: String) = DeviceUtil.groupList.flatMap { it.list }.first { it.name == name }.value

    @Test
    fun readsTheTreesSettingsIntoTheGroupsAndWritesThemBack() {
        FileUtil.readFile(tree)
        assertEquals("Склад 1", value("DEVNAME"))
        assertEquals("12", value("SLAVEID"))

        FileUtil.writeFile()
        assertEquals(listOf("SETTINGS.TXT"), tmp.root.list()!!.toList())
        val lines = File(tmp.root, "SETTINGS.TXT").readLines(charset("windows-1251"))
        assertEquals(DeviceUtil.groupList.sumOf { it.list.size }, lines.size)
        assertTrue("PERIOD=5" in lines && "SLAVEID=12" in lines && "DEVNAME=Склад 1" in lines)
    }

    @Test
    fun aTreeWithoutASettingsFileCannotBeRead() {
        File(tmp.root, "settings.txt").delete()
        assertThrows(NoSuchElementException::class.java) { FileUtil.readFile(tree) }
    }

    @Test
    fun findExistUriGivesASavedTreeOnlyWhileItExists() {
        PrefsUtil.set.clear()
        assertNull(FileUtil.findExistUri())
        File(tmp.root, "old").mkdir()
        val old = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "root/old")
        PrefsUtil.saveUriToList(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "root/gone"))
        PrefsUtil.saveUriToList(old)
        assertEquals(old, FileUtil.findExistUri())

        File(tmp.root, "old").delete()
        assertNull(FileUtil.findExistUri())
    }

    @Test
    fun otgPathsAreFoundOrMadeUnderThePickedTree() {
        SingletonUsbOtg.getInstance().usbOtgRoot = tree
        assertNull(OTGUtil.getDocumentFile("otg:/a/b", UsbApp.context, false))
        assertTrue(OTGUtil.getDocumentFile("otg:/a/b", UsbApp.context, true)!!.isDirectory)
        assertTrue(File(tmp.root, "a/b").isDirectory)

        val found = mutableListOf<FileWrapper>()
        OTGUtil.getDocumentFiles("otg:/a", UsbApp.context) { found.add(it) }
        val b = found.single()
        assertEquals("otg:/a/b" to OpenMode.OTG, b.path to b.mode)
        assertTrue(b.isDirectory)
        OTGUtil.getDocumentFiles("otg:/missing", UsbApp.context) { found.add(it) }
        assertEquals(1, found.size)
    }
}
