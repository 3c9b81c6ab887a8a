/*
 * Stand-in (stubs/): a working replacement for libaums' javafs module, which is not served for
 * the libaums 0.6.0 API. libaums 0.6.0 reads FAT32 itself; this creator reads the other FAT kinds
 * (FAT12/16) by handing the partition to de.waldheinz:fat32-lib and answering libaums'
 * FileSystem/UsbFile calls from it.
 */
package me.jahnen.libaums.javafs

import com.github.mjdev.libaums.driver.BlockDeviceDriver
import com.github.mjdev.libaums.fs.AbstractUsbFile
import com.github.mjdev.libaums.fs.FileSystem
import com.github.mjdev.libaums.fs.FileSystemCreator
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.partition.PartitionTableEntry
import com.github.mjdev.libaums.partition.PartitionTypes
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.FsDirectory
import de.waldheinz.fs.FsDirectoryEntry
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.fat.FatLfnDirectoryEntry
import de.waldheinz.fs.fat.FatType
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class JavaFsFileSystemCreator : FileSystemCreator {
    /**
     * The partition's file system, or null when fat32-lib can't read it. Without an entry libaums
     * asks for the whole device, whose size fat32-lib then takes from the boot sector.
     */
    override fun read(entry: PartitionTableEntry?, blockDevice: BlockDeviceDriver): FileSystem? {
        val size = entry?.let { it.totalNumberOfSectors.toLong() * blockDevice.blockSize } ?: Long.MAX_VALUE
        val device = PartitionBlockDevice(blockDevice, size)
        return try {
            JavaFsFileSystem(FatFileSystem.read(device, false), device)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/**
 * fat32-lib's view of a libaums partition.
 */
private class PartitionBlockDevice(private val driver: BlockDeviceDriver, private val size: Long) : BlockDevice {
    override fun getSize() = size
    override fun read(devOffset: Long, dest: ByteBuffer) = driver.read(devOffset, dest)
    override fun write(devOffset: Long, src: ByteBuffer) = driver.write(devOffset, src)
    override fun flush() {}
    override fun getSectorSize() = driver.blockSize
    override fun close() {}
    override fun isClosed() = false
    override fun isReadOnly() = false
}

private class JavaFsFileSystem(val fs: FatFileSystem, device: BlockDevice) : FileSystem {
    private val clusterSize: Int = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).let {
        device.read(0, it)
        (it.getShort(11).toInt() and 0xffff) * (it.get(13).toInt() and 0xff)
    }
    private val root = JavaFsFile(this, null, fs.root, null)

    override fun getRootDirectory(): UsbFile = root
    override fun getVolumeLabel(): String = fs.volumeLabel ?: ""
    override fun getCapacity() = fs.totalSpace
    override fun getOccupiedSpace() = fs.totalSpace - fs.freeSpace
    override fun getFreeSpace() = fs.freeSpace
    override fun getChunkSize() = clusterSize
    override fun getType() = when (fs.fatType) {
        FatType.FAT12 -> PartitionTypes.FAT12
        FatType.FAT16 -> PartitionTypes.FAT16
        else -> PartitionTypes.FAT32
    }
}

/**
 * A file or folder of the partition; the root has no entry.
 */
private class JavaFsFile(
    private val fileSystem: JavaFsFileSystem,
    private val entry: FsDirectoryEntry?,
    private val directory: FsDirectory?,
    private val parentFile: JavaFsFile?
) : AbstractUsbFile() {

    private fun child(e: FsDirectoryEntry) = JavaFsFile(fileSystem, e, if (e.isDirectory) e.directory else null, this)

    private fun folder() = directory ?: throw UnsupportedOperationException("not a directory")

    private fun file() = entry?.takeIf { it.isFile }?.file ?: throw UnsupportedOperationException("not a file")

    override fun isDirectory() = directory != null
    override fun getName(): String = entry?.name ?: ""
    override fun setName(newName: String) {
        entry?.setName(newName)
    }
    override fun createdAt() = entry?.created ?: 0L
    override fun lastModified() = entry?.lastModified ?: 0L
    override fun lastAccessed() = entry?.lastAccessed ?: 0L
    override fun getParent(): UsbFile? = parentFile
    override fun isRoot() = entry == null

    override fun list(): Array<String> = listFiles().map { it.name }.toTypedArray()

    override fun listFiles(): Array<UsbFile> = folder()
        .filter { it.name != "." && it.name != ".." }
        .map { child(it) }
        .toTypedArray()

    override fun getLength() = if (isDirectory) 0 else file().length
    override fun setLength(newLength: Long) = file().setLength(newLength)
    override fun read(offset: Long, destination: ByteBuffer) = file().read(offset, destination)
    override fun write(offset: Long, source: ByteBuffer) = file().write(offset, source)
    override fun flush() = fileSystem.fs.flush()
    override fun close() = flush()

    override fun createDirectory(name: String): UsbFile = child(folder().addDirectory(name))
    override fun createFile(name: String): UsbFile = child(folder().addFile(name))

    override fun moveTo(destination: UsbFile) {
        val target = (destination as JavaFsFile).folder() as FatLfnDirectory
        (entry as FatLfnDirectoryEntry).moveTo(target, name)
    }

    override fun delete() {
        parentFile?.folder()?.remove(name)
    }
}
