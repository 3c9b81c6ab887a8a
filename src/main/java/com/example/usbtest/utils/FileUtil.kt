/*
 * Loads device settings from a text file on a USB drive, maps them onto the parameter lists held
 * by DeviceUtil and SpecUtil, and writes them back. readFile lists the drive root, picks the
 * settings file, decodes it as windows-1251 and hands its lines to parseFile. parseFile fills
 * element values and moves identifying fields into DeviceUtil.infoList. writeFile needs readFile
 * to have run first, because it deletes the file stored in settings before creating a fresh
 * SETTINGS.TXT. The other two methods check stored tree URIs for one that still exists.
 */
package com.example.usbtest.utils

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.example.usbtest.UsbApp
import com.example.usbtest.filesystem.FileWrapper
import com.example.usbtest.usb.usb.SingletonUsbOtg
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset

object FileUtil {
    /**
     * Entries found in the drive root by the last readFile call.
     */
    val listfiles = mutableListOf<FileWrapper>()
    /**
     * Set by readFile. writeFile throws if it is read before that, and deletes the file it names.
     */
    lateinit var settings: DocumentFile
    fun readFile(root : Uri) {

        // The "otg:/" paths below are read from the tree held by SingletonUsbOtg.
        SingletonUsbOtg.getInstance().usbOtgRoot = root
        // Clearing first keeps entries from an earlier read out of the search below.
        listfiles.clear()
        // A null entry name makes the name!! in the search below throw.
        OTGUtil.getDocumentFiles("otg:/",  UsbApp.context) {
            file -> listfiles.add(file) }

        // Throws NoSuchElementException when no settings file is present
        listfiles.first { it.name!!.contains("sett",  ignoreCase = true) }
            .let { wrapper ->
                settings = OTGUtil.getDocumentFile(wrapper.path, UsbApp.context, false)!!
                // The stream is decoded as windows-1251, the same charset writeFile uses, so
                // rewritten text keeps that encoding.
                val inputStream: InputStream = UsbApp.context.contentResolver.openInputStream(settings.uri)!!
                val reader = InputStreamReader(inputStream, Charset.forName("windows-1251"))
                parseFile(reader.readLines())
            }
    }

    /**
     * Each line is checked against every element name by substring, so one line can set several
     * elements. A later matching line overwrites an earlier value.
     */
    fun parseFile(list: List<String>) {
        for (line in list) {
            DeviceUtil.groupList.flatMap { it.list }.forEach {
                if ( line.contains(it.name)) {
                    val eqIndex = line.indexOf("=", 0, true)
                    // The value is the text after the first '=', cut at the first comma, so
                    // "APN=internet,1" gives "internet". With no '=' the index is -1, so the whole
                    // line is taken.
                    var value = line.substring(startIndex = eqIndex+1, endIndex = line.length)
                    value = value.substringBefore(",")
                    println("${it.name} = $value")
                    it.value = value
                }
            }
            if (DeviceUtil.GATEWAY) {
                DeviceUtil.gtElementList.flatMap { it.list }.forEach {
                    if ( line.contains(it.name)) {
                        val eqIndex = line.indexOf("=", 0, true)
                        var value = line.substring(startIndex = eqIndex+1, endIndex = line.length)
                        value = value.substringBefore(",")
                        println("${it.name} = $value")
                        it.value = value
                    }
                }
            }
            // Spec values keep everything after '=', commas included. The pidMap lookups throw if
            // the Ethernet or RelCloud key is missing.
            if (DeviceUtil.GATEWAY && DeviceUtil.pidMap["Ethernet"]!! && !(DeviceUtil.pidMap["RelCloud"]!!)) {
                SpecUtil.gtSpecList.flatMap { it.list }.forEach {
                    if ( line.contains(it.name)) {
                        val eqIndex = line.indexOf("=", 0, true)
                        val value = line.substring(startIndex = eqIndex + 1, endIndex = line.length)
                        println("SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }
            if (DeviceUtil.GATEWAY && DeviceUtil.pidMap["Ethernet"]!! && !(DeviceUtil.pidMap["RelCloud"]!!)) {
                // Same match as above, over the elements nested in each spec's query groups.
                SpecUtil.gtSpecList.flatMap { it.queryList }.flatMap{it.list}.forEach {
                    if ( line.contains(it.name)) {
                        val eqIndex = line.indexOf("=", 0, true)
                        val value = line.substring(startIndex = eqIndex + 1, endIndex = line.length)
                        println("\"SPEC----------${it.name} = $value")
                        it.value = value
                    }
                }
            }
        }
        // Move identifying values from the settings groups into the info list
        if (DeviceUtil.GATEWAY || DeviceUtil.DWT_IVIT) {
            val serial = DeviceUtil.groupList.flatMap { it.list }
                .firstOrNull { it.name.contains("SERIAL", true) }
            val firmware = DeviceUtil.groupList.flatMap { it.list }
                .firstOrNull { it.name.contains("FW_VERSION", true) }
            // A missing item leaves an empty string in the info entry.
            DeviceUtil.infoList.find { it.name == "VER" }?.value = firmware?.value ?: ""
            DeviceUtil.infoList.find { it.name == "SERIAL" }?.value = serial?.value ?: ""
            // Removal is tried only in the first group, so an item found in another group stays
            // there. writeFile saves groupList alone, so removed items are left out of the file.
            serial?.let { DeviceUtil.groupList[0].list.remove(it) }
            firmware?.let { DeviceUtil.groupList[0].list.remove(it) }
        } else {
            val imei = DeviceUtil.groupList.flatMap { it.list }
                .firstOrNull { it.name.contains("IMEI", true) }
            val iccid = DeviceUtil.groupList.flatMap { it.list }
                .firstOrNull { it.name.contains("ICCID", true) }
            DeviceUtil.infoList.find { it.name == "IMEI" }?.value = imei?.value ?: ""
            DeviceUtil.infoList.find { it.name == "ICCID" }?.value = iccid?.value ?: ""
            // With a single group nothing is removed, and the found items stay in groupList.
            if (DeviceUtil.groupList.size > 1) {
                imei?.let { DeviceUtil.groupList[1].list.remove(it) }
                iccid?.let { DeviceUtil.groupList[1].list.remove(it) }
            }
        }

        println("---------------------INFO")
        DeviceUtil.infoList.forEach { println("${it.name} = ${it.value}") }
    }

    fun writeFile() {

        val stringBuilder = StringBuilder()
        // Only groupList is written, one name=value per line. The gateway and spec lists are not
        // saved.
        DeviceUtil.groupList.flatMap { it.list }.forEach {
            stringBuilder.append("${it.name}=${it.value}")
            stringBuilder.append("\n")
        }
        println(stringBuilder.toString())

        // The old settings file is deleted before the new one is created in the tree root.
        settings.delete()

        val dir = DocumentFile.fromTreeUri(UsbApp.context, SingletonUsbOtg.getInstance().getUsbOtgRoot()!!)!!

        // createFile may return null, and the !! then throws.
        val txtFile : DocumentFile = dir.createFile("text/plain", "SETTINGS.TXT")!!


        // windows-1251, as readFile reads it. Unlike a PrintWriter, this writer throws on a write
        // error.
        val out = UsbApp.context.contentResolver.openOutputStream(txtFile.uri)!!
        val writer = OutputStreamWriter(out, Charset.forName("windows-1251"))
        writer.write(stringBuilder.toString())
        writer.close()

    }

    fun checkUriExists() {
        // Logs whether the stored root wraps as a tree and exists. Throws if no root is set.
        val dir = DocumentFile.fromTreeUri(UsbApp.context, SingletonUsbOtg.getInstance().getUsbOtgRoot()!!)

        println("DIR = ${dir != null} ${dir?.exists()}")
    }

    fun findExistUri() : Uri? {
        // Returns the first stored tree URI whose directory still exists, or null when none do.
        for (i in PrefsUtil.getUriSet()) {
            val dir = DocumentFile.fromTreeUri(UsbApp.context, Uri.parse(i))
            if (dir?.exists() == true) {
                return Uri.parse(i)
            }
        }
        return null
    }
}
