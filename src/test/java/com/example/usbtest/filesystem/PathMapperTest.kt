/*
 * Checks that PathMapper turns app folders under Android/data and Android/obb into
 * external-storage document URIs. It also checks that plain folders are listed as file entries.
 */
package com.example.usbtest.filesystem

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class PathMapperTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val data = "/storage/emulated/0/Android/data"

    /**
     * Fixes the external storage root so that the mapped paths are predictable.
     */
    @Before
    fun storage() = ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"))

    @Test
    fun appFoldersUnderAndroidDataBecomeTreeUris() {
        // The path after the storage root is URL-encoded, with ':' as %3A and '/' as %2F. The
        // second argument true gives a document URI instead of a tree URI.
        assertEquals(
            "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.x",
            PathMapper.remapPathForApi30OrAbove("$data/com.x"))
        assertEquals(
            "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fobb%2Fcom.x",
            PathMapper.remapPathForApi30OrAbove("/storage/emulated/0/Android/obb/com.x", true))
    }

    @Test
    fun theAndroidDataRootAndOtherPathsStayAsTheyAre() {
        // Android/data itself, with or without a slash, other folders and otg paths stay
        // unchanged.
        for (path in listOf(data, "$data/", "/storage/emulated/0/Download/a.txt", "otg:/")) {
            assertEquals(path, PathMapper.remapPathForApi30OrAbove(path))
        }
    }

    @Test
    fun listsAFolderWithHiddenEntriesOnlyWhenAsked() {
        File(tmp.root, "a.txt").writeText("abc")
        File(tmp.root, ".hidden").writeText("")
        File(tmp.root, "dir").mkdir()
        val shown = PathMapper.getFilesList(tmp.root.path, false).sortedBy { it.name }
        assertEquals(listOf("a.txt", "dir"), shown.map { it.name })
        // The folder reports size 0, and the file its 3 bytes.
        assertEquals(listOf(3L to false, 0L to true), shown.map { it.size to it.isDirectory })
        assertEquals(listOf(".hidden", "a.txt", "dir"), PathMapper.getFilesList(tmp.root.path, true).map { it.name!! }.sorted())
        // A missing folder gives an empty list, not an error.
        assertEquals(0, PathMapper.getFilesList(File(tmp.root, "missing").path, true).size)
    }
}
