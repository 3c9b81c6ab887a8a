/*
 * Drives MainActivity1 through the document-tree picker against a temporary folder registered with
 * the FolderDocuments stub. Picking shows settings.txt decoded from windows-1251, and the write
 * button stores the edited text back.
 */
package com.example.usbtest

import android.content.Intent
import com.example.usbtest.stubs.FolderDocuments
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FolderDocuments.BundleQuery::class])
class MainActivity1Test {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun showsThePickedSettingsFileAndWritesTheEditBack() {
        File(tmp.root, "autorun.inf").writeText("[autorun]\n")
        File(tmp.root, "settings.txt").writeBytes("DEVNAME=Склад 1\nPERIOD=5\n".toByteArray(charset("windows-1251")))
        val tree = FolderDocuments.register(tmp.root)
        val activity = Robolectric.buildActivity(MainActivity1::class.java).setup().get()

        activity.binding.saf.performClick()
        // pick answers the activity and returns the intent it sent, which must be a document-tree
        // request.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, FolderDocuments.pick(activity, tree).action)
        assertEquals("DEVNAME=Склад 1\nPERIOD=5\n", activity.binding.tv.text.toString())

        activity.binding.et.setText("DEVNAME=Склад 2")
        activity.binding.write.performClick()
        // Only SETTINGS.TXT and autorun.inf remain, so the write leaves no lower-case settings.txt
        // beside the upper-case file.
        assertEquals(listOf("SETTINGS.TXT", "autorun.inf"), tmp.root.list()!!.sorted())
        // The file holds exactly the edit text, with no trailing newline, in windows-1251.
        assertEquals("DEVNAME=Склад 2", File(tmp.root, "SETTINGS.TXT").readText(charset("windows-1251")))
    }

    @Test
    fun writingBeforePickingOrPickingATreeWithoutSettingsChangesNothing() {
        File(tmp.root, "autorun.inf").writeText("[autorun]\n")
        val tree = FolderDocuments.register(tmp.root)
        val activity = Robolectric.buildActivity(MainActivity1::class.java).setup().get()
        // Writing before any tree is picked must neither throw nor create a file.
        activity.binding.write.performClick()
        activity.binding.saf.performClick()
        FolderDocuments.pick(activity, tree)
        // A tree without settings.txt leaves the text view empty and gets no settings file.
        assertEquals("", activity.binding.tv.text.toString())
        assertEquals(listOf("autorun.inf"), tmp.root.list()!!.toList())
    }
}
