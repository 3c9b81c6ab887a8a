/*
 * Stand-in (stubs/): the USB stick of a device, a USB mass-storage device for Robolectric that
 * libaums opens through the app's own code. It is made from a folder: stick.properties (product
 * name, product id = the PID bits), p1/ (partition 1, FAT32: settings.txt, autorun.inf) and p2/
 * (partition 2, FAT16: status files and folders such as link/, cloud/, monitor/). Text files are
 * kept as UTF-8 in the folder and stored in windows-1251 on the stick, as the device does.
 * It answers the SCSI commands of the bulk-only transport over the disk image; what the app
 * writes can be read back with readText.
 */
package com.example.usbtest.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import de.waldheinz.fs.BlockDevice
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Properties

class UsbStick(folder: File) {
    val productName: String
    val productId: Int
    val image: ByteArray
    val device: UsbDevice
    private val scsi: ScsiDevice

    init {
        val props = Properties().apply { File(folder, "stick.properties").reader().use { load(it) } }
        productName = props.getProperty("product")
        productId = props.getProperty("pid").toInt()
        image = ByteArray(((FIRST_LBA + PARTITION_SECTORS * 2) * SECTOR).toInt())
        format(0, 0x0C, FatType.FAT32, File(folder, "p1"))
        format(1, 0x06, FatType.FAT16, File(folder, "p2"))
        image[510] = 0x55
        image[511] = 0xAA.toByte()
        scsi = ScsiDevice(image)
        device = massStorageDevice("/dev/bus/usb/001/${(++count).toString().padStart(3, '0')}")
    }

    /** Plugs the stick in: the host lists it (without permission yet) and sends USB_DEVICE_ATTACHED. */
    fun plugIn(context: Context) {
        UsbStickConnection.DEVICES[device.deviceName] = scsi
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, false)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
    }

    /** Pulls the stick out: the host forgets it and sends USB_DEVICE_DETACHED. */
    fun pullOut(context: Context) {
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
        UsbStickConnection.DEVICES.remove(device.deviceName)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        ShadowLooper.idleMainLooper()
    }

    /** A file of partition [partition] (0 or 1) as the stick holds it now, decoded from windows-1251. */
    fun readText(partition: Int, path: String): String {
        val fs = FatFileSystem.read(firstFat(partition), true)
        var dir: FatLfnDirectory = fs.root
        val parts = path.split("/")
        parts.dropLast(1).forEach { dir = dir.getEntry(it).directory }
        val file = dir.getEntry(parts.last()).file
        val bytes = ByteBuffer.allocate(file.length.toInt())
        file.read(0, bytes)
        return String(bytes.array(), CP1251)
    }

    private fun window(partition: Int) =
        ImageWindow(image, (FIRST_LBA + partition * PARTITION_SECTORS) * SECTOR, PARTITION_SECTORS * SECTOR)

    /**
     * A copy of the partition with its first FAT copied over the others: libaums 0.6.0 writes a
     * grown file's clusters into the first FAT only (as the device reads it), while fat32-lib
     * wants all copies equal.
     */
    private fun firstFat(partition: Int): ImageWindow {
        val start = ((FIRST_LBA + partition * PARTITION_SECTORS) * SECTOR).toInt()
        val copy = image.copyOfRange(start, start + (PARTITION_SECTORS * SECTOR).toInt())
        val boot = ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN)
        val fat0 = boot.getShort(14) * SECTOR.toInt()
        val fatSize = (boot.getShort(22).toInt().takeIf { it != 0 } ?: boot.getInt(36)) * SECTOR.toInt()
        for (i in 1 until boot.get(16)) System.arraycopy(copy, fat0, copy, fat0 + i * fatSize, fatSize)
        return ImageWindow(copy, 0, copy.size.toLong())
    }

    private fun format(partition: Int, type: Int, fatType: FatType, folder: File) {
        val entry = 446 + 16 * partition
        image[entry + 4] = type.toByte()
        ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(entry + 8, (FIRST_LBA + partition * PARTITION_SECTORS).toInt())
            .putInt(entry + 12, PARTITION_SECTORS.toInt())
        val fs = SuperFloppyFormatter.get(window(partition)).setFatType(fatType)
            .setVolumeLabel("PART${partition + 1}").format()
        copy(folder, fs.root)
        fs.close()
    }

    private fun copy(folder: File, dir: FatLfnDirectory) {
        folder.listFiles()?.sortedBy { it.name }?.forEach {
            if (it.isDirectory) {
                copy(it, dir.addDirectory(it.name).directory)
            } else {
                dir.addFile(it.name).file.write(0, ByteBuffer.wrap(it.readText().toByteArray(CP1251)))
            }
        }
    }

    private fun massStorageDevice(name: String): UsbDevice {
        val intf = UsbInterface(0, 0, "msc", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        intf.setEndpoints(arrayOf(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        ))
        val configuration = UsbConfiguration(1, "cfg", 0x80, 50)
        configuration.setInterfaces(arrayOf(intf))
        return UsbDevice.Builder(name, 0x0483, productId, 0, 0, 0, "Garvimex", productName, "1.0",
            arrayOf(configuration), "0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Default() {
                override fun getSerial(packageName: String?) = "0001"
            })
    }

    companion object {
        const val SECTOR = 512L
        const val FIRST_LBA = 2048L
        const val PARTITION_SECTORS = 34L * 1024 * 1024 / SECTOR
        val CP1251: Charset = Charset.forName("windows-1251")
        private var count = 0
    }
}

/** fat32-lib's view of one partition of the image. */
class ImageWindow(private val image: ByteArray, private val start: Long, private val size: Long) : BlockDevice {
    override fun getSize() = size
    override fun read(devOffset: Long, dest: ByteBuffer) {
        dest.put(image, (start + devOffset).toInt(), dest.remaining())
    }
    override fun write(devOffset: Long, src: ByteBuffer) {
        src.get(image, (start + devOffset).toInt(), src.remaining())
    }
    override fun flush() {}
    override fun getSectorSize() = UsbStick.SECTOR.toInt()
    override fun close() {}
    override fun isClosed() = false
    override fun isReadOnly() = false
}

/**
 * The stick's controller: bulk-only transport (CBW on bulk OUT, data, CSW on bulk IN) with the
 * SCSI commands libaums sends: INQUIRY, TEST UNIT READY, REQUEST SENSE, READ CAPACITY(10),
 * READ(10), WRITE(10); any other fails with CSW status 1.
 */
class ScsiDevice(private val image: ByteArray) {
    private var tag = 0
    private var residue = 0
    private var status: Byte = 0
    private var inData: ByteArray? = null
    private var inPos = 0
    private var outOffset = 0L
    private var outRemaining = 0
    private var sendStatus = false

    @Synchronized
    fun bulkOut(b: ByteArray, off: Int, len: Int): Int {
        if (outRemaining > 0) {
            val n = minOf(len, outRemaining)
            System.arraycopy(b, off, image, outOffset.toInt(), n)
            outOffset += n
            outRemaining -= n
            if (outRemaining == 0) sendStatus = true
            return n
        }
        val cbw = ByteBuffer.wrap(b, off, len).order(ByteOrder.LITTLE_ENDIAN)
        if (len != 31 || cbw.getInt(off) != 0x43425355) return -1
        tag = cbw.getInt(off + 4)
        val dataLength = cbw.getInt(off + 8)
        val cdb = b.copyOfRange(off + 15, off + 15 + (b[off + 14].toInt() and 0x1f))
        val be = ByteBuffer.wrap(cdb)
        status = 0
        residue = 0
        val response: ByteArray? = when (cdb[0].toInt() and 0xff) {
            0x12 -> ByteArray(36).also {
                it[1] = 0x80.toByte(); it[2] = 4; it[3] = 2; it[4] = 31
                "GARVIMEX USB STICK      1.00".toByteArray().copyInto(it, 8)
            }
            0x00 -> null
            0x03 -> ByteArray(18).also { it[0] = 0x70; it[7] = 10 }
            0x25 -> ByteBuffer.allocate(8).putInt(image.size / 512 - 1).putInt(512).array()
            0x28 -> {
                val from = (be.getInt(2).toLong() and 0xffffffffL) * 512
                image.copyOfRange(from.toInt(), (from + (be.getShort(7).toInt() and 0xffff) * 512).toInt())
            }
            0x2A -> {
                outOffset = (be.getInt(2).toLong() and 0xffffffffL) * 512
                outRemaining = (be.getShort(7).toInt() and 0xffff) * 512
                sendStatus = outRemaining == 0
                return len
            }
            else -> {
                status = 1
                null
            }
        }
        if (response != null && dataLength > 0) {
            inData = if (response.size > dataLength) response.copyOf(dataLength) else response
            inPos = 0
            residue = dataLength - inData!!.size
        } else {
            residue = dataLength
            sendStatus = true
        }
        return len
    }

    @Synchronized
    fun bulkIn(b: ByteArray, off: Int, len: Int): Int {
        inData?.let { data ->
            val n = minOf(len, data.size - inPos)
            System.arraycopy(data, inPos, b, off, n)
            inPos += n
            if (inPos == data.size) {
                inData = null
                sendStatus = true
            }
            return n
        }
        if (sendStatus && len >= 13) {
            ByteBuffer.wrap(b, off, 13).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(off, 0x53425355).putInt(off + 4, tag).putInt(off + 8, residue).put(off + 12, status)
            sendStatus = false
            return 13
        }
        return -1
    }
}
