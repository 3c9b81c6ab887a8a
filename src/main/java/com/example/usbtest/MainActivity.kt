/*
 * An Android activity that reads a settings file from an attached USB device through
 * UsbServiceImpl, parses it into DeviceUtil's shared lists and shows either an editable settings
 * screen (CreateInterface) or a help screen (HelpText). The USB broadcast receiver is registered
 * in onCreate and unregistered in onDestroy, and its isGranted LiveData repeats the
 * read-parse-show sequence whenever permission changes. Two QR scan launchers write cloud
 * credentials or a sensor's name, serial and MAC into DeviceUtil settings and then rebuild the UI.
 * Toolbar buttons open the info, command and monitor dialogs, switch between the settings and
 * specification lists, or write the file back through usbServiceImpl.writeFile.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.RawConstraintSet
import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.utils.DeviceUtil
import com.example.usbtest.utils.FileUtil
import com.example.usbtest.utils.SpecUtil
import com.github.mjdev.libaums.fs.FileSystemFactory
import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl
import dagger.hilt.android.AndroidEntryPoint
import io.github.g00fy2.quickie.QRResult
import io.github.g00fy2.quickie.ScanQRCode
import me.jahnen.libaums.javafs.JavaFsFileSystemCreator
import kotlinx.coroutines.channels.Channel
import javax.inject.Inject
import kotlin.math.pow
import kotlin.math.sqrt

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    /**
     * Both launchers are assigned in onCreate, which is early enough for
     * registerForActivityResult; the UI launches them only from button clicks through
     * onButtonClick.
     */
    lateinit var qrRequestCloud: ActivityResultLauncher<Nothing?>
    lateinit var qrRequestSensor: ActivityResultLauncher<Nothing?>
    @Inject lateinit var usbReceiver: UsbBroadcastReceiver
    @Inject lateinit var usbServiceImpl: UsbServiceImpl
    var filter = IntentFilter()  //Фильтр событий для использования usb
    var handler = Handler(Looper.getMainLooper())

    /**
     * Treats the screen as a tablet when its diagonal is over 7 inches: width/xdpi and height/ydpi
     * give inches, and the diagonal is the root of their squared sum, e.g. 1080x2400 at 400 dpi
     * gives 2.7 and 6.0, root of 43.29 ≈ 6.6, so not a tablet.
     */
    fun isTabletDevice() = DisplayMetrics().run {
        windowManager.defaultDisplay.getMetrics(this)
        (sqrt(
            ((heightPixels / ydpi).pow(2) + (widthPixels / xdpi).pow(2)).toDouble()
        ) > 7)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is registered on this activity in onCreate, so it is unregistered here.
        unregisterReceiver(usbReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets are locked to landscape and phones to portrait; changing the requested
        // orientation may recreate the activity, so onCreate can run again and must stay paired
        // with the unregister in onDestroy.
        if(!isTabletDevice()) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // The file system creator is registered before the device is looked up and read, so it is
        // available when readFile accesses the drive.
        FileSystemFactory.registerFileSystem(JavaFsFileSystemCreator())
        usbServiceImpl.findDevice()
        // A null result means no settings could be read, and the help screen is shown instead of
        // the settings UI.
        val data = usbServiceImpl.readFile()

        if(data != null) {
            // DeviceUtil.createInterface runs before FileUtil.parseFile here and in the isGranted
            // observer below, so both paths keep the same order.
            DeviceUtil.createInterface()
            FileUtil.parseFile(data)
            setContent {
                CreateInterface()
            }
        } else {
            setContent {
                HelpText()
            }
        }


        filter.addAction("usb_permission") //Добавление событий в Intent Filter
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // On API 33 and above the receiver is registered as not exported, so other apps cannot
        // send to it while system broadcasts such as USB attach and detach still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(usbReceiver, filter)


        // The observer is tied to this activity's lifecycle. A granted permission re-reads and
        // re-parses the file. A denial, or an empty read, replaces any settings screen already
        // shown with the help text.
        usbReceiver.isGranted.observe(this) { granted ->
            if(granted) {
                val data = usbServiceImpl.readFile()
                if(data != null) {
                    DeviceUtil.createInterface()
                    FileUtil.parseFile(data)
                    setContent {
                        CreateInterface()
                    }
                } else {
                    setContent {
                        HelpText()
                    }
                }
            } else {
                setContent {
                    HelpText()
                }
            }
        }


        qrRequestCloud = registerForActivityResult(ScanQRCode()) { result ->
            when (result) {
                is QRResult.QRSuccess -> {
                    // A code without text (binary content) is ignored.
                    val values = result.content.rawValue?.split(":") ?: return@registerForActivityResult
                    // Only a four-part value whose first part contains the marker is accepted,
                    // e.g. "relsibcloud:x:user:pass" gives login "user" and password "pass"; a
                    // password containing ':' makes more than four parts and the scan is ignored.
                    if(values.size != 4 || !values[0].contains("relsibcloud")) return@registerForActivityResult
                    // Every group's settings are searched and only the first match is set; if no
                    // setting has this name, nothing changes.
                    DeviceUtil.groupList.flatMap {
                        it.list
                    }.find {
                        it.name == "RELSIBCLOUD_LOGIN"
                    }?.value = values[2]

                    DeviceUtil.groupList.flatMap {
                        it.list
                    }.find {
                        it.name == "RELSIBCLOUD_PWD"
                    }?.value = values[3]
                    // setContent is called again so that the rows are rebuilt from the updated
                    // setting values.
                    setContent { CreateInterface() }
                }
                is QRResult.QRUserCanceled -> Toast.makeText(this, "Отмена", Toast.LENGTH_SHORT).show()
                is QRResult.QRMissingPermission -> Toast.makeText(this, "Не приняты разрешения", Toast.LENGTH_SHORT).show()
                is QRResult.QRError -> Toast.makeText(this, "Ошибка", Toast.LENGTH_SHORT).show()
            }
        }

        // Expects at least four non-blank lines: a marker containing "garvimex" in any case, then
        // the name, the serial and the MAC. A null value becomes empty and ends in the format
        // toast.
        qrRequestSensor = registerForActivityResult(ScanQRCode()) {
            when (it) {
                is QRResult.QRSuccess -> {
                    val rawValue: String = it.content.rawValue ?: ""
                    // Lines are trimmed and blank ones dropped, so blank lines in the code do not
                    // shift the name, serial and MAC positions.
                    val values = rawValue.lines()
                        .map { line -> line.trim() }
                        .filter { line -> line.isNotEmpty() }
                    println("QR code elements: $values (Size: ${values.size})")

                    // getOrNull lets these checks run on short lists without throwing before the
                    // size test below.
                    val isGarviMex = values.getOrNull(0)?.contains("garvimex", ignoreCase = true) == true
                    // The MAC counts as valid when it has 12 characters with colons removed, e.g.
                    // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF"; the characters themselves are
                    // not checked.
                    val isMac = values.getOrNull(3)?.replace(":", "")?.length == 12

                    if (values.size >= 4 && isGarviMex && isMac) {
                        
                        // DeviceUtil.elem picks the element being edited and must be a valid index
                        // into gtElementList; the suffix is zero-padded to two digits, e.g. 3
                        // gives "03" and 12 gives "12".
                        val elemRaw = DeviceUtil.elem.value
                        val suffix = if (elemRaw < 10) "0$elemRaw" else elemRaw.toString()
                        val currElement = DeviceUtil.gtElementList[elemRaw]

                        
                        // Setting names depend on the gateway format, e.g. element 3 uses "N03"
                        // and "M03" in the new format and "NAME03" and "MAC03" otherwise, while
                        // the serial is always "SERIAL03".
                        val macPrefix = if (DeviceUtil.isNewGatewayFormat) "M" else "MAC"
                        val namePrefix = if (DeviceUtil.isNewGatewayFormat) "N" else "NAME"

                        currElement.list.find { found -> found.name == namePrefix + suffix }?.value = values[1]
                        currElement.list.find { found -> found.name == "SERIAL$suffix" }?.value = values[2]
                        // The MAC is stored without colons, the same form the isMac check
                        // measured.
                        currElement.list.find { found -> found.name == macPrefix + suffix }?.value = values[3].replace(":", "")

                        println("Device updated from QR: ${values[1]}, MAC: ${values[3]}")
                        setContent { CreateInterface() }
                    } else {
                        Toast.makeText(this, "Ошибка считывания: неверный формат QR", Toast.LENGTH_SHORT).show()
                    }
                }
                is QRResult.QRUserCanceled -> Toast.makeText(this, "Отмена", Toast.LENGTH_SHORT).show()
                is QRResult.QRMissingPermission -> Toast.makeText(this, "Нет разрешений", Toast.LENGTH_SHORT).show()
                is QRResult.QRError -> Toast.makeText(this, "Ошибка сканирования", Toast.LENGTH_SHORT).show()
            }
        }



    }

    /**
     * A dialog with an OK button that calls onConfirmation; the cancel button is shown only when
     * cancelBtn is true, and tapping outside or pressing back calls onDismissRequest.
     */
    @Composable
    fun AlertDialogExample(onDismissRequest: () -> Unit, onConfirmation: () -> Unit, dialogTitle: String, content: @Composable () -> Unit, icon: ImageVector, cancelBtn: Boolean) {
        AlertDialog(
            icon = { Icon(icon, contentDescription = null) },
            title = {
                Text(text = dialogTitle)
            },
            text = content,
            onDismissRequest = { onDismissRequest() },
            confirmButton = {
                TextButton(onClick = { onConfirmation() }) {
                    Text("OK")
                }
            },
            dismissButton = {
                if (cancelBtn) {
                    TextButton(onClick = { onDismissRequest() }) {
                        Text("Отмена")
                    }
                }
            }
        )
    }

    /**
     * Converts an Int taken as dp to sp with the current density, so text sized this way keeps the
     * same physical size whatever font scale the user has set.
     */
    val Int.dpTextUnit: TextUnit
        @Composable
        get() = with(LocalDensity.current) { dp.toSp() }

    /**
     * The call form of [dpTextUnit] that the cards and rows use.
     */
    @Composable
    fun getDpTextUnit(value: Int): TextUnit = value.dpTextUnit

    /**
     * A row's typed text goes into the setting, which writeFile saves, and into the field's state.
     */
    fun onSettingChanged(setting: Setting, text: String, state: MutableState<String>) =
        ValueChangeLambda(setting, state)(text)

    /**
     * Button rows start the QR scan that their action names.
     */
    fun onButtonClick(setting: Setting) = when (setting.action) {
        ActionType.QrCloud -> qrRequestCloud.launch(null)
        ActionType.QrMacAddress -> qrRequestSensor.launch(null)
    }

    /**
     * Help screen on a horizontal gradient; the content is drawn by
     * HomeScreenConstraintLayoutContent using the constraint state remembered below.
     */
    @Composable
    fun HelpText() {
        ConstraintLayout(modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(
                Brush.horizontalGradient(
                    listOf(
                        colorResource(R.color.primary_light),
                        colorResource(R.color.primary_mid),
                        colorResource(R.color.primary)
                    )
                )
            )
        ) {
            // neverEqualPolicy makes every write of Unit count as a change and trigger
            // recomposition, even though the value never differs.
            val contentTracker = remember { mutableStateOf(Unit, neverEqualPolicy()) }
            val compositionSource = remember { Ref<CompositionSource>().apply { value = CompositionSource.Unknown } }
            // A conflated channel keeps only the latest constraint set sent to it, dropping older
            // ones that were not yet received.
            val channel = remember { Channel<RawConstraintSet>(Channel.CONFLATED) }
            val start = remember { mutableStateOf<RawConstraintSet?>(null) }
            val end = remember { mutableStateOf<RawConstraintSet?>(null) }
            // The remembered holders survive recomposition, so the layout content keeps its
            // constraint state while the help screen stays shown.
            HomeScreenConstraintLayoutContent(contentTracker, compositionSource, this, channel, start, end, this@MainActivity)()
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun CreateInterface() {
        // dialogType picks the dialog in ShowDialog: 1 is device info, 2 is the command list, 3 is
        // the monitor data; openSpec switches between the settings groups (0) and the
        // specifications (1).
        val openAlertDialog = remember { mutableStateOf(false)}
        val dialogType = remember { mutableIntStateOf(0)}
        val openSpec = remember { mutableStateOf(0)}

        // ShowDialog reads openAlertDialog, so setting it in a toolbar click shows the chosen
        // dialog on the next recomposition.
        ShowDialog(open = openAlertDialog, type = dialogType)

        Scaffold (
            topBar = {
                TopAppBar(
                    title = {
                        Text(text = "")
                    },
                    actions = {
                        IconButton(onClick = {
                            dialogType.intValue = 1
                            openAlertDialog.value = true
                        }) {
                            Icon(Icons.Default.Info, contentDescription = null)
                        }
                        IconButton(onClick = {
                            dialogType.intValue = 2
                            openAlertDialog.value = true
                        }) {
                            Icon(ImageVector.vectorResource(R.drawable.ic_cmd), contentDescription = null)
                        }
                        IconButton(onClick = {
                            openSpec.value = if (openSpec.value == 0) 1 else 0
                        }) {
                            Icon(Icons.Default.List, contentDescription = null)
                        }
                        IconButton(onClick = {
                            dialogType.intValue = 3
                            openAlertDialog.value = true
                        }) {
                            Icon(painterResource(R.drawable.ic_monitor), contentDescription = null)
                        }
                        IconButton(onClick = {
                            try {
                                // Save writes with an empty command string, while the command
                                // dialog passes "CMD=n"; a write error only shows a toast and
                                // leaves the UI as it was.
                                usbServiceImpl.writeFile("")
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(this@MainActivity, "Ошибка записи", Toast.LENGTH_SHORT).show()
                            }
                        }) {
                            Icon(painterResource(R.drawable.ic_save), contentDescription = null)
                        }
                    }
                )
            },
            content = { padding ->
                if(openSpec.value == 0) {
                    LazyColumn (
                        modifier = Modifier.padding(padding)
                    ) {
                        // One card per settings group; a row's edits go into its Setting through
                        // onSettingChanged, and the save button writes them out.
                        items(DeviceUtil.groupList) {
                            Card(modifier = Modifier.padding(10.dp).fillMaxWidth()) {
                                GroupCardContent(it, this@MainActivity)
                            }
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .padding(padding)
                            .fillMaxWidth()
                    ) {
                        // One card per entry of SpecUtil.gtSpecList, shown while the list toggle
                        // is on.
                        items(SpecUtil.gtSpecList) {
                            Card(modifier = Modifier.padding(10.dp).fillMaxWidth()) {
                                SpecificationCardContent(it, this@MainActivity)
                            }
                        }
                    }
                }
            }
        )
    }

    @Composable
    fun ShowDialog(open: MutableState<Boolean>, type: MutableIntState) {
        if(open.value) {
            if(type.intValue == 1) {
                // For a gateway the info entry named "T" is cleared in DeviceUtil itself, so the
                // non-empty filter below leaves it out of this and every later info dialog.
                if(DeviceUtil.GATEWAY) DeviceUtil.infoList.find { it.name == "T" }?.value = ""
                val data = buildString {
                    appendLine("Тип: ${DeviceUtil.getDeviceName()}")
                    DeviceUtil.infoList.forEach {
                        if(it.value.isNotEmpty()) {
                            appendLine("${it.desc}: ${it.value} ${it.extDesc}")
                        }
                    }
                    // The "WiFi" key must be in pidMap, since a missing key makes !! throw; when
                    // true, Wi-Fi statuses set to "true" are listed and then the first cloud
                    // status set to "true", or nothing.
                    if(DeviceUtil.pidMap["WiFi"]!!) {
                        appendLine("------------")
                        appendLine("Статус Wi-Fi:")
                        DeviceUtil.wifiStatusList.forEach {
                            if (it.value == "true") {
                                appendLine(it.desc)
                            }
                        }
                        appendLine("------------")
                        // The heading depends on DeviceUtil.cloud, while the statuses under it
                        // come from the same cloudStatusList either way.
                        if(DeviceUtil.cloud) appendLine("Статус облака:")
                        else appendLine("Статус mqtt:")
                        append(DeviceUtil.cloudStatusList.find { b -> b.value == "true" }?.desc.orEmpty())
                    }
                }

                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                    },
                    onConfirmation = {
                        open.value = false
                    },
                    dialogTitle = "Информация о приборе",
                    content = {
                        Text(text = data)
                    },
                    icon = Icons.Default.Info,
                    cancelBtn = false
                )
            } else if(type.intValue == 2) {
                // commandDesc is cleared when this dialog is composed, so a description from an
                // earlier choice does not carry over until an option is clicked again.
                DeviceUtil.commandDesc = ""
                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                    },
                    onConfirmation = {
                        open.value = false
                        try {
                            println("команда ${DeviceUtil.commandDesc}")
                            // The selected index is turned into a command number: an ECO device
                            // with a display and "Удалить архив" (index 1) sends CMD=2, while the
                            // factory reset option, whose text contains the checked substring, or
                            // any choice on a non-ECO device, is forced to 5 and sends CMD=6.
                            if(DeviceUtil.commandDesc.contains("завод", ignoreCase = true) || !DeviceUtil.ECO) DeviceUtil.command = 5
                            usbServiceImpl.writeFile("CMD=${DeviceUtil.command + 1}")
                        } catch (e: Exception) {
                            // The dialog is already closed, so a write error is shown as a toast.
                            e.printStackTrace()
                            Toast.makeText(this@MainActivity, "Ошибка записи", Toast.LENGTH_SHORT).show()
                        }
                        DeviceUtil.command = 0
                    },
                    dialogTitle = "Выполнить команду",
                    content = {
                        RadioButtonSingleSelection()
                    },
                    icon = ImageVector.vectorResource(R.drawable.ic_cmd),
                    cancelBtn = true
                )
            } else if(type.intValue == 3) {
                // Each DeviceUtil.monitor entry becomes one line of the dialog text.
                val data = buildString {
                    DeviceUtil.monitor.forEach {
                        appendLine(it)
                    }
                }
                AlertDialogExample(
                    onDismissRequest = {
                        open.value = false
                    },
                    onConfirmation = {
                        open.value = false
                    },
                    dialogTitle = "Данные на момент подключения к шлюзу",
                    content = {
                        Text(data)
                    },
                    icon = Icons.Default.Info,
                    cancelBtn = false
                )
            }
        }
    }

    @Composable
    fun RadioButtonSingleSelection(
        modifier: Modifier = Modifier,
    ) {
        // Options depend on the device: six for ECO with a display, three for ECO without one, and
        // only factory reset otherwise; a command's value is its position in this list before the
        // remapping in ShowDialog.
        val radioOptions: List<String> = if(DeviceUtil.ECO) {
            if(DeviceUtil.pidMap["Display"]!!) {
                listOf(
                    "Синхронизировать время",
                    "Удалить архив",
                    "Начать запись ахрива",
                    "Остановить запись",
                    "Сброс статистики",
                    "Сброс на заводские настройки"
                )
            } else {
                listOf(
                    "Синхронизировать время",
                    "Удалить архив",
                    "Сброс на заводские настройки"
                )
            }

        } else {
            listOf("Сброс на заводские настройки")
        }

        // The first option starts selected with DeviceUtil.command left at 0, so confirming
        // without a click sends the first option's command; the state is kept across
        // recompositions and starts over each time the dialog opens.
        val (selectedOption, onOptionSelected) = remember { mutableStateOf(radioOptions[0]) }

        Column(modifier.selectableGroup(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A click stores the option's index and text in DeviceUtil, which ShowDialog reads
            // when the user confirms.
            radioOptions.forEach { text ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .selectable(
                            selected = (text == selectedOption),
                            onClick = {
                                DeviceUtil.command = radioOptions.indexOf(text)
                                DeviceUtil.commandDesc =  radioOptions[DeviceUtil.command]
                                onOptionSelected(text)
                            },
                            role = Role.RadioButton
                        )
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                ) {
                    // onClick is null so that the whole row, through selectable, is the single
                    // click and accessibility target.
                    RadioButton(
                        selected = (text == selectedOption),
                        onClick = null
                    )
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(start = 16.dp)
                    )
                }
            }
        }
    }
}
