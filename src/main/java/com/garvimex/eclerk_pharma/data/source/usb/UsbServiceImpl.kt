/*
 * Finds a USB mass-storage device whose product name contains one of four keywords, requests
 * access to it, and then reads and writes its configuration files through libaums. The chosen
 * device is held in one field of this singleton and shared by every call. findDevice must run
 * first, readFile also needs the granted permission, and clearDevice drops the choice. readFile
 * collects settings.txt from any partition, fills the info and status lists in DeviceUtil from
 * entry names on the second partition, derives the firmware version and returns the settings
 * lines. writeFile builds name=value text, or takes the caller's text, adds a DATETIME line,
 * rewrites settings.txt on the first partition and writes a marker into autorun.inf.
 */
package com.garvimex.eclerk_pharma.data.source.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.icu.util.TimeZone
import android.os.Build
import com.example.usbtest.UsbApp
import com.example.usbtest.model.SettingType
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.SpecUtil
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.fs.UsbFileStreamFactory
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.Charset
import javax.inject.Inject
import javax.inject.Singleton
import android.hardware.usb.UsbManager

/**
 * One injected instance means the device picked by findDevice is the one later used by readFile,
 * writeFile and closeDevice.
 */
@Singleton
class UsbServiceImpl @Inject constructor() : UsbService {

    /**
     * Action string of the broadcast PendingIntent built in requestUsbPermission.
     */
    private val ACTION_USB_PERMISSION = "usb_permission"
    /**
     * Used both to ask for permission and to check it before readFile opens the device.
     */
    private val usbManager =
        UsbApp.context.getSystemService(Context.USB_SERVICE) as UsbManager
    /**
     * Set only by findDevice and reset by clearDevice; stays null until a matching device is
     * found.
     */
    private var device: UsbMassStorageDevice? = null

    // Выводит имена файлов по пути устройства
    fun testRead() {
        // Lists entries at the device's deviceName path through java.io.File, not through the
        // libaums file system.
        val file = File(device!!.usbDevice.deviceName)
        for (fil in file.listFiles()) {
            println(fil.name)
        }
    }

    override fun findDevice() {
        // Every mass-storage device currently attached is returned; only the first one that
        // matches is kept.
        val devices = UsbMassStorageDevice.getMassStorageDevices(UsbApp.context)
        println(devices)
        if (devices.isNotEmpty()) {
            for (element in devices) {
                // A missing product name becomes an empty string, which matches no keyword, so
                // such a device is skipped.
                val productName = element.usbDevice.productName ?: ""

                // ФИЛЬТР: Ищем ключевые слова в названии продукта
                // - ECO
                // - dwt
                // - ivit
                // - gw
                val isMyDevice = productName.contains("ECO", ignoreCase = true) ||
                        productName.contains("dwt", ignoreCase = true) ||
                        productName.contains("ivit", ignoreCase = true) ||
                        productName.contains("gw", ignoreCase = true)

                // The loop stops at the first match, so later devices are never checked even if
                // they match too.
                if (isMyDevice) {
                    device = element
                    // The product id is stored before parsePid runs, and parsePid works from that
                    // stored value.
                    DeviceUtil.pid = device?.usbDevice?.productId ?: 0
                    DeviceUtil.parsePid()
                    // Permission is only requested here; the answer arrives later as a broadcast,
                    // so readFile checks hasPermission itself.
                    requestUsbPermission()
                    return
                } else {
                    println("Устройство пропущено: $productName")
                }
            }
        }
    }

    override fun writeFile(text: String): Boolean {
        device?.let { dev ->
            dev.init()

            // Only the root of partition 0 is searched here, while readFile looks through every
            // partition.
            val files = dev.partitions[0].fileSystem.rootDirectory.listFiles()
            // The match ignores case. Without settings.txt nothing is written, the device is closed
            // and false is returned.
            val settingsFile = files.firstOrNull { it.name.equals("settings.txt", ignoreCase = true) }
                ?: return false.also { dev.close() }

            settingsFile.run {
                val builder = StringBuilder()
                var textToWrite = text

                // --- ОСНОВНЫЕ НАСТРОЙКИ ---

                // На шлюзах удаляем вкладку опроса, если она попала в groupList
                if (DeviceUtil.GATEWAY) {
                    // removeIf changes the shared groupList itself, so the removed groups are also
                    // gone for later reads and writes.
                    DeviceUtil.groupList.removeIf {
                        it.groupName.contains("опрос", ignoreCase = true)
                    }
                }

                // Header, ReadOnly and Button entries are skipped, and each other setting becomes
                // one name=value line.
                DeviceUtil.groupList.flatMap {
                    it.list
                }.filter {
                    it.type != SettingType.Header
                }.filter {
                    it.type != SettingType.ReadOnly
                }.filter {
                    it.type != SettingType.Button
                }.forEach {
                    // With "cmd=6" in the text the default is written instead of the current
                    // value; a setting X with default 1 and value 5 gives "X=1".
                    builder.append("${it.name}=${if (text.contains("cmd=6", true)) it.default else it.value}")
                    builder.append("\n")
                }

                // --- ЭЛЕМЕНТЫ ОПРОСА ---

                // 1. Обработка gtElementList (Устройства на шине)
                if (DeviceUtil.GATEWAY) {
                    DeviceUtil.gtElementList.flatMap {
                        it.list
                    }.filter {
                        it.type != SettingType.Header
                    }.forEach {
                        builder.append("${it.name}=${if (text.contains("cmd=6", true)) it.default else it.value}")
                        builder.append("\n")
                    }
                }


                // 3. Обработка gtSpecList
                if (DeviceUtil.MQTT) {
                    // Gateway elements are written only when GATEWAY is set, and spec entries and
                    // their queries only when MQTT is set.
                    SpecUtil.gtSpecList.flatMap {
                        it.list
                    }.forEach {
                        builder.append("${it.name}=${if (text.contains("cmd=6", true)) it.default else it.value}")
                        builder.append("\n")
                    }
                }

                // 4. Обработка queryList
                if (DeviceUtil.MQTT) {
                    SpecUtil.gtSpecList.flatMap {
                        it.queryList
                    }.flatMap {
                        it.list
                    }.forEach {
                        // Записываем имя и значение
                        builder.append("${it.name}=${if (text.contains("cmd=6", true)) it.default else it.value}")
                        builder.append("\n")
                    }
                }

                println("TEXT=$text")
                // With "cmd=6" the caller's text is dropped, so the default lines built above are
                // written instead.
                if (text.contains("cmd=6", true)) {
                    textToWrite = ""
                    println("textToWrite =$textToWrite")
                }

                // Any other non-empty text is written as it is, and the lines built in builder are
                // then discarded.
                var result = if (textToWrite.isEmpty()) builder.toString() else textToWrite
                // Epoch seconds plus the zone's raw offset, which excludes daylight time; at UTC+3
                // this adds 10800.
                result += "\nDATETIME=${((System.currentTimeMillis()/1000) + (TimeZone.getDefault().rawOffset/1000))}\n"
                val trailingNewlines = StringBuilder()
                // Both pidMap entries must be true for the 200 extra newlines to be appended.
                if (DeviceUtil.pidMap["BT"]!!) {
                    if (DeviceUtil.pidMap["RS_485"]!!) {
                        repeat(200) { trailingNewlines.append("\n") }
                    }
                }
                result += trailingNewlines

                println("RESULT ______________________ $result")
                // windows-1251 uses one byte per character, so bytes.size equals the length of the
                // text.
                val bytes = result.toByteArray(Charset.forName("windows-1251"))
                val buffer = ByteBuffer.wrap(bytes)
                // The file takes the new length first, so a shorter text leaves no old tail; close()
                // stores it.
                length = bytes.size.toLong()
                write(0, buffer)
                close()
            }

            // ОБРАБОТКА СНЯТИЯ БЛОКИРОВКИ ДИСКА
            val rootFiles = dev.partitions[0].fileSystem.rootDirectory.listFiles()
            val autorunFile = rootFiles.firstOrNull { it.name.equals("autorun.inf", ignoreCase = true) }
            // Only the first eight bytes are overwritten at offset 0, and the file length stays as
            // it was.
            autorunFile?.run {
                val bytes = "STOPDISK".toByteArray(Charset.forName("windows-1251"))
                val buffer = ByteBuffer.wrap(bytes)
                write(0, buffer)
                close()
            }

            // If device was cleared while the write ran, false is returned; otherwise the device
            // is closed and true returned.
            device?.close() ?: return false
            return true
        }
        return false
    }


    override fun readFile(): List<String>? {
        device?.let { dev ->
            if (!usbManager.hasPermission(dev.usbDevice)) return null

            dev.init()
            // A device with no partitions yields null.
            if (dev.partitions.isEmpty()) {
                println("NULL PARTITIONS")
                return null
            }

            val currentFs = dev.partitions[0].fileSystem
            var settingsFile: UsbFile? = null
            println("READ FILE")
            currentFs.rootDirectory.listFiles()
            var monitor: UsbFile? = null

            // Every partition's root is scanned, and the last settings.txt found is the one read.
            dev.partitions.forEach {
                val statusFiles = it.fileSystem.rootDirectory.listFiles()
                statusFiles.forEach {
                    println("FILE:${it.name}")
                    if (it.name.equals("settings.txt", ignoreCase = true)) settingsFile = it
                }
            }

            // Чтение monitor.txt (Нагрузка CPU/RAM/ROM)
            if (dev.partitions.size > 1) {
                val p2Files = dev.partitions[1].fileSystem.rootDirectory.listFiles()

                // 1. Ищем папку monitor
                val monitorDir = p2Files.firstOrNull { it.name.contains("monitor", ignoreCase = true) }
                if (monitorDir != null) {
                    // 2. Ищем внутри папки monitor.txt
                    val monitorTxt = monitorDir.listFiles().lastOrNull { it.name.equals("monitor.txt", ignoreCase = true) }
                    if (monitorTxt != null) {
                        monitor = monitorTxt
                    }
                }
            }

            // Called before the info and status lists are filled from partition 1.
            DeviceUtil.clearStats()
// 1. ЧТЕНИЕ ИНФОРМАЦИИ О ШЛЮЗЕ И ОБОРУДОВАНИИ
            if (dev.partitions.size > 1) {
                // Each info setting takes its value from the name of the first root entry that
                // begins with the setting's name.
                DeviceUtil.infoList.forEach { setting ->
                    val files = dev.partitions[1].fileSystem.rootDirectory.listFiles()
                    // Прямой поиск поля (например, "SERIAL...")
                    setting.value = files.firstOrNull { it.name.startsWith(setting.name, ignoreCase = true) }?.run {
                        // Everything after the setting name plus one separator character is taken.
                        // For example, setting "SERIAL" and file "SERIAL_0042" give "0042", and a
                        // file named just "SERIAL" gives "".
                        name.drop(setting.name.length + 1)
                    } ?: ""
                }

            }

// 2. ЧТЕНИЕ СТАТУСОВ WiFi/Eth
            if (dev.partitions.size > 1) {
                DeviceUtil.wifiStatusList.forEach { setting ->
                    val files = dev.partitions[1].fileSystem.rootDirectory.listFiles()
                    // A status is set to "true" only when the first "link" folder holds an entry
                    // containing its name; no other status value is changed here.
                    files.firstOrNull { it.name.contains("link", ignoreCase = true) }
                        ?.listFiles()?.firstOrNull { it.name.contains(setting.name, ignoreCase = true) }?.run {
                            setting.value = "true"
                        }
                }
            }

            // 3. ЧТЕНИЕ СТАТУСОВ ОБЛАКА
            if (dev.partitions.size > 1) {
                DeviceUtil.cloudStatusList.forEach { setting ->
                    val files = dev.partitions[1].fileSystem.rootDirectory.listFiles()
                    // The folder is the first root entry containing either "cloud" or "mqtt".
                    files.firstOrNull { it.name.contains("cloud", ignoreCase = true) || it.name.contains("mqtt", ignoreCase = true) }
                        ?.listFiles()?.firstOrNull { it.name.contains(setting.name, ignoreCase = true) }?.run {
                            setting.value = "true"
                        }
                }
            }

            // 4. НАСТРОЙКА ОТОБРАЖЕНИЯ ОБЛАКА
            if (dev.partitions.size > 1) {
                val files = dev.partitions[1].fileSystem.rootDirectory.listFiles()
                // Only a "cloud" entry, not an "mqtt" one, turns on the cloud flag and sets the
                // error text for connect.err.
                files.firstOrNull { it.name.contains("cloud", ignoreCase = true) }?.run {
                    DeviceUtil.cloud = true
                    DeviceUtil.cloudStatusList.firstOrNull { it.name == "connect.err" || it.name == "CONNECT.ERR" }?.apply {
                        desc = "Ошибка подключения"
                    }
                }
            }

// ЛОГИ
            DeviceUtil.wifiStatusList.forEach { println("${it.name}:${it.value}") }
            DeviceUtil.cloudStatusList.forEach { println("${it.name}:${it.value}") }

            // 5. СЕРИЙНЫЙ НОМЕР
            if (dev.partitions.size > 1) {
                // Each root entry whose whole name parses as an integer sets SERIAL, so "0042"
                // gives "42" and the last such entry wins; other names throw and are ignored.
                dev.partitions[1].fileSystem.rootDirectory.listFiles().forEach {
                    try {
                        DeviceUtil.infoList.firstOrNull { it.name == "SERIAL" }?.run {
                            value = it.name.toInt().toString()
                        }
                    } catch (_: Exception) {}
                }
            }
            DeviceUtil.infoList.forEach { println("${it.name}: ${it.value}") }


            // Чтение settings.txt
            // Without settings.txt there is nothing to show: the device is closed and null returned.
            val inputStream = UsbFileStreamFactory.createBufferedInputStream(settingsFile ?: run { dev.close(); return null }, currentFs)
            // The whole file is read at once as windows-1251 lines, and these lines are what the
            // method returns.
            val lines = InputStreamReader(inputStream, Charset.forName("windows-1251")).readLines()

// 1. Чтение monitor.txt
            if (monitor != null) {
                val monitorInputStream = UsbFileStreamFactory.createBufferedInputStream(monitor, currentFs)
                DeviceUtil.monitor = InputStreamReader(monitorInputStream, Charset.forName("windows-1251")).readLines()
                println(DeviceUtil.monitor)
            }

// 2. ОПРЕДЕЛЕНИЕ ВЕРСИИ
            val versionStr = lines.firstOrNull { it.contains("MAINFW_VERSION", ignoreCase = true) }
                ?.let {
                    // The value is the text after the first "=" in the first MAINFW_VERSION line;
                    // "MAINFW_VERSION= 1.12" gives "1.12", and a line with no "=" falls back to
                    // "1.10".
                    val start = it.indexOf("=",0,true)
                    if ( start != -1) it.substring(start+1,it.length).trim() else "1.10"
                } ?: "1.10"

            DeviceUtil.infoList.firstOrNull { it.name == "VER" }?.run {
                value = versionStr
            }

            // The version is compared part by part: "1.12" and "2.0" count as the new format, "1.9"
            // and "1.11" as the old one. Unparseable parts count as 0, the old format.
            val (major, minor) = versionStr.split(".").map { it.toIntOrNull() ?: 0 } + 0 + 0
            // A bare "2" splits to [2], is padded to [2, 0, 0] and gives major 2 and minor 0, so
            // the new format applies.
            DeviceUtil.isNewGatewayFormat = major > 1 || (major == 1 && minor >= 12)

            println("=== ЭКСПРЕСС-ПЕРЕХВАТ USB: Версия = $versionStr, Новый формат шлюза = ${DeviceUtil.isNewGatewayFormat} ===")

            // The device is closed only on this path; the early null returns above leave it open,
            // except when settings.txt is missing.
            device?.close()
            return lines
        }
        return null
    }


    /**
     * Only the reference is dropped; the device is not closed here.
     */
    override fun clearDevice() {
        device = null
    }

    private fun requestUsbPermission() {
        // The intent is limited to this app's package, and from API 34 the extra flag is added to
        // the mutable flag.
        val permissionIntent = PendingIntent.getBroadcast(UsbApp.context, 0, Intent(
            ACTION_USB_PERMISSION).also {
            it.setPackage(UsbApp.context.packageName)
        }, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
        } else {
            PendingIntent.FLAG_MUTABLE
        })
        // Runs only from findDevice right after device is set, so device is not null here.
        usbManager.requestPermission(device!!.usbDevice, permissionIntent)
    }

    @Throws(IOException::class)
    override fun closeDevice() {
        // Does nothing when no device has been chosen.
        device?.close()
    }
}
