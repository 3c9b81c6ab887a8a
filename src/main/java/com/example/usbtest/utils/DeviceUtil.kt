/*
 * Decodes a device's numeric pid into feature flags and builds from them the Setting and
 * SettingGroup lists that describe which parameters a device offers, with ranges, defaults, choice
 * lists and input patterns. All state lives in this singleton. The caller sets pid and calls
 * parsePid, which fills pidMap and derives GATEWAY, MQTT, ECO and DWT_IVIT; getDeviceName and
 * createInterface depend on those results. Each createInterface* builder clears cmdList and
 * groupList. It then repeats three steps: an add* helper appends to cmdList, a copy of cmdList
 * becomes a new SettingGroup, and cmdList is cleared for the next group. Gateways also get thirty
 * polling groups in gtElementList, and clearStats blanks the readout values in infoList and the
 * two status lists.
 */
package com.example.usbtest.utils

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.example.usbtest.model.ActionType
import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

object DeviceUtil {
    /**
     * Output of the createInterface* builders. Each group holds its own copy of what cmdList held
     * when the group was added, so later clears of cmdList leave the groups intact.
     */
    val groupList = mutableListOf<SettingGroup>()
    /**
     * Filled only by addGateWayRsElements, with one group per polling slot 0..29. That method
     * clears the list first, so repeated calls do not stack up slots.
     */
    val gtElementList = mutableListOf<SettingGroup>()
    /**
     * Scratch list that the add* helpers append to. Whatever it still holds when a builder copies
     * it goes into that group, so leftover entries move into the next group.
     */
    val cmdList = mutableListOf<Setting>()
    /**
     * Selects the short key prefixes M, N and Z instead of MAC, NAME and ZONE in
     * addGateWayRsElements. It is read during that call, so it must be set before the call.
     */
    var isNewGatewayFormat = false
    var commandDesc = ""
    var command = 0

    /**
     * The position of an entry is its bit in pid: RS_485 is bit 0, Ethernet bit 1, and so on up to
     * DWT_GROUP at bit 11. Reordering or inserting entries changes how every pid decodes.
     */
    enum class VARIANT { RS_485, Ethernet, WiFi, LTE, BT, ARCH, RelCloud, EXT_SENSOR, CO2, Display, ECO, DWT_GROUP }
    /**
     * Every enum name is filled in as false, so the `!!` lookups on these keys find a value even
     * before parsePid has run.
     */
    val pidMap = mutableMapOf<String, Boolean>().apply {
        VARIANT.entries.forEach { this[it.name] = false }
    }

    /**
     * Readout rows. Only the PID value is filled here. The order matters because clearStats puts a
     * removed CO2 row back at index 4, behind PID, SERIAL, IMEI and ICCID.
     */
    val infoList = mutableListOf<Setting>().apply {
        clear()
        add(Setting("PID", "PID", SettingType.String))
        add(Setting("SERIAL", "Серийный номер", SettingType.String))
        add(Setting("IMEI", "ID мобильного оборудования", SettingType.String))
        add(Setting("ICCID", "ID SIM", SettingType.String))
        add(co2Info())
        add(Setting("RH", "Влажность", SettingType.String).apply { extDesc = "%" })
        add(Setting("T", "Tемпература", SettingType.String).apply { extDesc = "°C" })
        add(Setting("VER", "Версия прошивки", SettingType.String))
    }
    /**
     * Builds a new CO2 row with the ppm unit on each call, so the row that clearStats reinserts
     * matches the one created initially.
     */
    private fun co2Info() = Setting("CO2", "Угл. газ", SettingType.String).apply { extDesc = "ppm" }
    /**
     * Status codes paired with display texts. clearStats blanks only their values; the entries
     * themselves stay.
     */
    val wifiStatusList = mutableListOf<Setting>().apply {
        clear()
        add(Setting("INIT.OK", "Инициализация прошла успешно", SettingType.String))
        add(Setting("INIT.ERR", "Ошибка инициализации", SettingType.String))
        add(Setting("CONN.ERR", "Ошибка подключения", SettingType.String))
        add(Setting("ONLINE", "В сети", SettingType.String))
        add(Setting("SEARCHIN", "Идет поиск", SettingType.String))
        add(Setting("OFFLINE", "Не в сети", SettingType.String))
    }
    val cloudStatusList = mutableListOf<Setting>().apply {
        clear()
        add(Setting("OFFLINE", "Прибор не в сети", SettingType.String))
        add(Setting("CONNECT.ERR", "Ошибка подключения к серверу брокера", SettingType.String))
        add(Setting("PUBLIC.ERR", "Ошибка публикации в брокере", SettingType.String))
        add(Setting("PUBLIC.OK", "Публикация прошла успешно", SettingType.String))
    }

    /**
     * Raw feature bit mask. parsePid reads only its low 12 bits, one per VARIANT entry.
     */
    var pid: Int = 0
    /**
     * MQTT, GATEWAY, ECO and DWT_IVIT start false and are recomputed on every parsePid call.
     */
    var MQTT: Boolean = false
    var GATEWAY: Boolean = false
    var ECO: Boolean = false
    var DWT_IVIT: Boolean = false
    /**
     * clearStats resets this to false.
     */
    var cloud: Boolean = false
    var monitor: List<String> = emptyList()

    /**
     * Turns pid into per-variant booleans, writes pid into the PID readout, and derives the four
     * family flags. Call it after setting pid and before getDeviceName or createInterface.
     */
    fun parsePid(){
        var pidstring = Integer.toBinaryString(pid)
        // Pads to at least 16 characters so that indexing from the end always finds a character
        // for all 12 variants. A negative pid already yields 32 characters, so no padding is added
        // and the low 12 bits are still read.
        pidstring = "0".repeat(maxOf(0, 16 - pidstring.length)) + pidstring
        println("pid = $pidstring")
        // For example, pid 2049 becomes 0000100000000001. Index 0 reads the last character, so
        // RS_485 is true; index 11 reads the twelfth character from the end, so DWT_GROUP is true.
        // All other entries are false.
        VARIANT.entries.onEachIndexed { index, variant ->
            pidMap[variant.name] = pidstring[pidstring.length - index - 1] == '1' //инверсия, т.к. VARIANT.entries[0] соответствует последнему биту pid
            println("${variant.name}=${pidMap[variant.name]}")
        }

        // The PID readout shows pid in decimal, for example "2049".
        infoList.firstOrNull { it.name == "PID"}?.value = pid.toString()

        // The ECO and DWT_GROUP bits choose the family. DWT_GROUP alone gives GATEWAY, ECO alone
        // gives ECO, and both together give DWT_IVIT. With neither bit, all three flags are false,
        // and at most one of them is ever true. For pid 2049, GATEWAY is true.
        GATEWAY = (pidMap["DWT_GROUP"]!!) && !(pidMap["ECO"]!!)
        // MQTT requires a gateway with Ethernet and with neither BT nor RelCloud, so parsePid
        // never sets it without GATEWAY. pid 2051 (DWT_GROUP, Ethernet, RS_485) sets both flags.
        MQTT = GATEWAY && !(pidMap["BT"]!!) && (pidMap["Ethernet"]!!) && !(pidMap["RelCloud"]!!)
        ECO = !(pidMap["DWT_GROUP"]!!) && (pidMap["ECO"]!!)
        DWT_IVIT = (pidMap["DWT_GROUP"]!!) && (pidMap["ECO"]!!)
    }

    /**
     * Chooses a branch from the flags set by parsePid, testing GATEWAY, then DWT_IVIT, then ECO.
     * Each branch appends one suffix per set bit in a fixed order. If none of the three flags is
     * set, the result is "error".
     */
    fun getDeviceName(): String {
        // pid 2049 gives "GW-RS". With BT, RS_485 and Ethernet all set, the result is
        // "GW-Bl-RS/E".
        return if (GATEWAY) {
            StringBuilder().apply {
                append("GW")
                if (pidMap["BT"]!!) append("-Bl")
                if (pidMap["RS_485"]!!) append("-RS")
                if (pidMap["Ethernet"]!!) append("/E")
                if (pidMap["RelCloud"]!!) append("-1")
            }.toString()
        } else if(DWT_IVIT) {
            StringBuilder().apply {
                // pid 3074 (DWT_GROUP, ECO, Ethernet, no EXT_SENSOR) gives "IVIT-M.-E". The same
                // pid without Ethernet gives "IVIT-M.-RS".
                if (!(pidMap["EXT_SENSOR"]!!)) append("IVIT-M.") else append("DVT-03.")
                if (pidMap["Ethernet"]!!) append("-E")
                    else append("-RS")
            }.toString()
        } else if(ECO){
            StringBuilder().apply {
                // When parsePid has chosen ECO, the ECO bit is set, so the prefix is written. pid
                // 1796 (ECO, Display, CO2, WiFi) gives "EClerk-Eco-M-RHTC-11-WiFi".
                if(pidMap["ECO"]!!) append("EClerk-Eco-M-RHT")
                if(pidMap["CO2"]!!) append("C")
                if(pidMap["Display"]!!) append("-11") else append("-01")
                if(pidMap["RS_485"]!!) append("-RS")
                if(pidMap["WiFi"]!!) append("-WiFi")
                if(pidMap["LTE"]!!) append("-LTE")
                if(pidMap["EXT_SENSOR"]!!) append("-e")
            }.toString()
        } else "error"
    }

    /**
     * Compose state holder that starts at 0; composables that read elem.value recompose when it is
     * assigned.
     */
    var elem: MutableState<Int> = mutableStateOf(0)

    /**
     * Appends to cmdList and leaves grouping to the caller. The range 2..10 has nine values, one
     * per choiceList entry.
     */
    fun addBtTimeout(){
        cmdList.add(Setting("BT_SENSTIMEOUT", "Таймаут молчания датчик(мин)", SettingType.Choice).apply {
            min = 2f
            max = 10f
            choiceList = arrayListOf("2", "3", "4", "5", "6", "7", "8", "9", "10")
            default = "2"
        })
    }

    /**
     * Rebuilds gtElementList as 30 groups. Which settings each group holds depends on the RS_485,
     * RelCloud and BT bits, and every group carries the same GW head choice.
     */
    fun addGateWayRsElements(){
        val tmpElements = mutableListOf<Setting>()
        //  элементы для опроса адаптеров RS485 у шлюза
        gtElementList.clear()

        // The labels "0" to "29" are used as the head choice of every slot group.
        val idList = mutableListOf<String>().apply {
            repeat(30){
                add(it.toString())
            }
        }

        repeat(30){
            tmpElements.clear()
            // Zero-pads to two digits: slot 7 gives "07" and slot 12 gives "12". With the old
            // format the MAC key of slot 7 is then "MAC07", and with the new format it is "M07".
            val numStr = if(it.toString().length == 1) "0$it" else it.toString()
            val macPrefix = if(isNewGatewayFormat) "M" else "MAC"
            val namePrefix = if(isNewGatewayFormat) "N" else "NAME"
            val zonePrefix = if(isNewGatewayFormat) "Z" else "ZONE"
            // The branches are tested in order, and a group gets only the first one that matches.
            // If none matches (for example BT alone), the slot group is created with an empty
            // settings list.
            if (pidMap["RS_485"]!! && !(pidMap["RelCloud"]!!) && !(pidMap["BT"]!!)) {
                tmpElements.add(Setting("ID$numStr", "Сетевой адрес(0-не опраш.)", SettingType.Integer).apply {
                    min = 0f
                    max = 255f
                    default = "0"
                    default = "0"
                })
                tmpElements.add(Setting("S$numStr", "Спецификация устройства", SettingType.Choice).apply {
                    min = 0f
                    max = 2f
                    choiceList = arrayListOf("0", "1", "2")
                    default = "0"
                })
            } else if (pidMap["RS_485"]!! && (pidMap["RelCloud"]!!) && !(pidMap["BT"]!!)){
                tmpElements.add(Setting("ID$numStr", "Сетевой адрес(0-не опраш.)", SettingType.Integer).apply {
                    min = 0f
                    max = 255f
                    default = "0"
                })
                tmpElements.add(Setting("ZONE$numStr", "Номер зоны для Relsibcloud", SettingType.Integer).apply {
                    min = 0f
                    max = 65535f
                    default = "0"
                })
                // Eight device types pair with the eight codes in the range 17..24.
                tmpElements.add(Setting("DEV$numStr", "Тип прибора для Relsibcloud", SettingType.Choice).apply {
                    min = 17f
                    max = 24f
                    default = "20"
                    choiceList = arrayListOf("IVIT-M", "DVT-03", "ECo-M-RHT-RS", "EСo-M-RHTC-RS", "PAS-01-T",
                        "PAS-01-I", "PAS-01-mV", "PAS-01-V")
                })
            } else if ((pidMap["BT"]!!) && (pidMap["RelCloud"]!!)) {
                // Reached when BT and RelCloud are both set, whatever RS_485 is. This is the only
                // branch that adds a zone under the format-dependent prefix.
                tmpElements.add(Setting("BUTTON", "Сканировать QR-CODE", SettingType.Button).apply {
                    action = ActionType.QrMacAddress
                })
                tmpElements.add(Setting(macPrefix + numStr, "Mac-адрес устр-ва(0-не опр)", SettingType.String).apply {
                    min = 0f
                    max = 12f
                    // Accepts exactly 12 uppercase hex digits. The all-zero default matches as
                    // well, so an unset address passes the check.
                    regex = "^[A-F0-9]{12}\$|^000000000000\$".toRegex()
                    default = "000000000000"
                    width = 120.dp
                })
                tmpElements.add(Setting(namePrefix + numStr, "Наименование прибора", SettingType.String).apply {
                    min = 0f
                    max = 21f
                    regex = "^.*\$".toRegex()
                    width = 120.dp
                    default = ""
                })
                tmpElements.add(Setting(zonePrefix + numStr, "Номер зоны для Relsibcloud", SettingType.Integer).apply {
                    min = 0f
                    max = 65535f
                    regex = "^[0-9]{1,5}\$".toRegex()
                    default = "0"
                })
                tmpElements.add(Setting("Q$numStr", "Коннект", SettingType.Boolean).apply {
                    default = "0"
                })
                tmpElements.add(Setting("SERIAL$numStr", "Сер. номер прибора для Relsibcloud", SettingType.Integer).apply {
                    min = 0f
                    max = 9999999f
                    default = "0"
                })
            } else if ((pidMap["BT"]!!) && (pidMap["RS_485"]!!)){
                tmpElements.add(Setting("BUTTON", "Сканировать QR-CODE", SettingType.Button).apply {
                    action = ActionType.QrMacAddress
                })
                tmpElements.add(Setting(macPrefix + numStr, "Mac-адрес устр-ва(0-не опр)", SettingType.String).apply {
                    min = 0f
                    max = 12f
                    regex = "^[A-F0-9]{12}\$|^000000000000\$".toRegex()
                    default = "000000000000"
                    width = 120.dp
                })
                tmpElements.add(Setting(namePrefix + numStr, "Наименование прибора", SettingType.String).apply {
                    min = 0f
                    max = 21f
                    regex = "^.*\$".toRegex()
                    default = ""
                    width = 120.dp
                })
                tmpElements.add(Setting("Q$numStr", "Коннект", SettingType.Boolean).apply {
                    default = "0"
                })
                tmpElements.add(Setting("SERIAL$numStr", "Сер. номер прибора", SettingType.Integer).apply {
                    min = 0f
                    max = 9999999f
                    default = "0"
                })
            }
            // Copies tmpElements, because tmpElements is cleared at the start of the next slot and
            // would otherwise empty every earlier group.
            gtElementList.add(SettingGroup("Опрос устройства", tmpElements.toMutableList()).apply {
                headSetting = Setting(
                    "GW", "Опрос устройства", SettingType.Choice).apply {
                        choiceList = idList.toMutableList()
                        min = 0f
                        // The range 0..29 has as many values as idList has labels.
                        max = 29f
                    }
            })
        }
    }

    /**
     * Appends the time-server rows to cmdList. addWiFiGroup also calls it, so a Wi-Fi device gets
     * these rows inside its Wi-Fi batch.
     */
    fun addTimeSync() {
        cmdList.add(Setting("NTP_HOST", "Доменное имя сервера времени", SettingType.String).apply {
            min = 0f
            max = 31f
            // Accepts any text that contains no backslash, comma or double quote. The same pattern
            // guards the other free-text fields here.
            regex = """[^\\,"]*""".toRegex()
            default = "pool.ntp.org"
        })
        cmdList.add(Setting("NTP_TZHOUR", "Врем. зона от UTC, часы", SettingType.Integer).apply {
            min = -12f
            max = 12f
            default = "7"
        })
        cmdList.add(Setting("NTP_TZMIN", "Врем. зона от UTC, минуты", SettingType.Integer).apply {
            min = 0f
            max = 59f
            default = "0"
        })
        // Only gateways get a sync period. It has both a 0..1440 range and a trueMin of 5.
        if (GATEWAY) {
            cmdList.add(Setting("NTP_SYNCPERIOD", "Период синхронизации, минуты", SettingType.Integer).apply {
                min = 0f
                max = 1440f
                default = "60"
                trueMin = 5f
            })
        }
    }

    /**
     * Appends a header, SSID and password, then a time-sync header followed by the addTimeSync
     * rows. All of it stays in cmdList for the caller to group.
     */
    fun addWiFiGroup(){
        cmdList.add(Setting("WIFI_CONN", "Настройки подключения Wi-Fi", SettingType.Header))
        cmdList.add(Setting("WIFI_SSID", "Название сети Wi-Fi", SettingType.String).apply {
            min = 0f
            max = 31f
            regex = """[^\\,"]*""".toRegex()
            default = ""
        })
        cmdList.add(Setting("WIFI_PASSWORD", "Пароль сети Wi-Fi", SettingType.String).apply {
            min = 0f
            max = 31f
            regex = """[^\\,"]*""".toRegex()
            default = ""
        })
        cmdList.add(Setting("WIFI_TIME",  "Настройки синх. времени", SettingType.Header))
        addTimeSync()
    }

    fun addMqttGroup(){
        if (!GATEWAY) {
            // The section header appears only on a non-gateway without LTE. Gateways and LTE
            // devices get a titled group from their builder instead.
            if (!(pidMap["LTE"]!!)) cmdList.add(Setting("MQTT", "Настройки MQTT-клиента", SettingType.Header))
        }
        cmdList.add(Setting("MQTT_USER", "Имя пользователя", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = "user"
        })
        cmdList.add(Setting("MQTT_PWD", "Пароль", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = "passwordhere"
        })
        // Because parsePid sets MQTT only together with GATEWAY, this condition holds exactly when
        // GATEWAY does.
        if (GATEWAY || MQTT) {
            cmdList.add(Setting("MQTT_PUBPERIOD", "Период публикации списка, мин", SettingType.Integer).apply {
                min = 0f
                max = 1440f
                regex = """[^\\,"]*""".toRegex()
                default = "1"
                trueMin = 1f
            })
        }
        cmdList.add(Setting("MQTT_QOS", "Качество предоставления сервиса", SettingType.Choice).apply {
            min = 0f
            max = 1f
            choiceList = arrayListOf("QoS=0", "QoS =1")
            default = "0"
        })
        // The range starts at 0, but trueMin is 15, the same as the default.
        cmdList.add(Setting("MQTT_KEEPALIVE", "Время удерж. соед. сервером, сек", SettingType.Integer).apply {
            min = 0f
            max = 7200f
            default = "15"
            trueMin = 15f
        })
        // MQTT is only set on a gateway, which takes the MQTT host below instead of this one.
        if (GATEWAY && !MQTT) {
            cmdList.add(Setting("MQTT_HOST", "IP-адрес брокера", SettingType.String).apply {
                min = 0f
                max = 31f
                regex = """[^\\,"]*""".toRegex()
                default = "mqtt.by"
                max = 31f
            })
        }
        if (MQTT) {
            cmdList.add(Setting("MQTT_HOST", "IP-адрес брокера", SettingType.String).apply {
                min = 0f
                max = 31f
                regex = """[^\\,"]*""".toRegex()
                default = "cloud.example"
                max = 31f
            })
        }
        cmdList.add(Setting("MQTT_PORT", "Номер порта для подкл. к серверу", SettingType.Integer).apply {
            min = 0f
            max = 9999f
            default = "1883"
        })
        cmdList.add(Setting("MQTT_CLIENTID", "Идентификатор клиента", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = "getway"
            max = 63f
        })
        cmdList.add(Setting("MQTT_TOPIC", "Тема для публикации", SettingType.String).apply {
            min = 0f
            max = 127f
            regex = """[^\\,"]*""".toRegex()
            default = "0"
            default = "/user/data"
            max = 63f
        })
        cmdList.add(Setting("MQTT_ERRORSCRIPT", "Сцен. при ошибке запр.", SettingType.Choice).apply {
            choiceList =
                arrayListOf("сообщ. вместо макроса","не публиковать")
            default = "0"
        })
        cmdList.add(Setting("MQTT_ADDID", "Добавлять адрес прибора к топику", SettingType.Boolean).apply {
            default = "0"
        })
        // Only a non-gateway gets the content row. Neither MQTT_HOST branch above runs when
        // GATEWAY is false, so a non-gateway list has no broker host row.
        if (!GATEWAY) {
            cmdList.add(Setting("MQTT_CONTENT", "Содержимое для публикации", SettingType.String).apply {
                min = 0f
                max = 127f
                default = ""
            })
        }
    }

    /**
     * Appends the cloud rows to cmdList. The header is added only for a non-gateway without LTE,
     * mirroring addMqttGroup.
     */
    fun addGarvimexGroup(){
        if (!GATEWAY) {
            if (!(pidMap["LTE"]!!)) {
                cmdList.add(
                    Setting(
                        "GARVIMEX",
                        "Настройки подкл. к облаку Garvimex",
                        SettingType.Header
                    )
                )
            }
        }
        // The QrCloud action is attached to the button row; the code that handles it is elsewhere.
        cmdList.add(Setting("BUTTON", "Сканировать QR-CODE", SettingType.Button).apply {
            action = ActionType.QrCloud
        })
        cmdList.add(Setting("RELSIBCLOUD_LOGIN", "Логин", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = "user"
            width = 140.dp
        })
        cmdList.add(Setting("RELSIBCLOUD_PWD", "Пароль", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = "passwordl"
            width = 140.dp
        })
        cmdList.add(Setting("RELSIBCLOUD_DESC", "Наименование объекта", SettingType.String).apply {
            min = 0f
            max = 63f
            regex = """[^\\,"]*""".toRegex()
            default = " "
        })
        // A non-gateway gets a zone number 0..65535. A gateway instead gets a publish period
        // 0..1440 with trueMin 1.
        if (!GATEWAY) {
            cmdList.add(Setting("RELSIBCLOUD_ZONE", "Номер зоны", SettingType.Integer).apply {
                min = 0f
                max = 65535f
                default = "0"
            })
        } else {
            cmdList.add(Setting("RELSIBCLOUD_PUBPERIOD", "Период публикации, минуты", SettingType.Integer).apply {
                min = 0f
                max = 1440f
                default = "1"
                trueMin = 1f
            })
        }
    }

    /**
     * Appends serial-port rows to cmdList regardless of the argument. Every call in this object
     * happens with RS_485 set, so exactly one ANSTIME row is added in each case: 1..10 for
     * non-gateways and BT gateways, 0..300 for gateways without BT.
     */
    fun addRS485Group(list: List<Setting>){
        if (!GATEWAY) {
            cmdList.add(Setting("SLAVEID", "Адрес прибора в сети", SettingType.Integer).apply {
                min = 1f
                max = 247f
                default = "247"
            })
            cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10",
                SettingType.Integer).apply {
                min = 1f
                max = 10f
                default = "1"
            })
        }
        // A gateway with BT and RS_485 gets the same address and response-time rows as a
        // non-gateway device.
        if (GATEWAY) {
            if (pidMap["BT"]!! && pidMap["RS_485"]!!) {
                cmdList.add(Setting("SLAVEID", "Адрес прибора в сети", SettingType.Integer).apply {
                    min = 1f
                    max = 247f
                    default = "247"
                })
                cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10",
                    SettingType.Integer).apply {
                    min = 1f
                    max = 10f
                    default = "1"
                })
            }
        }
        // A wired-only RS-485 gateway gets no SLAVEID. Its response-time range is wider, with
        // default 50 and trueMin 50.
        if (GATEWAY && !(pidMap["BT"]!!) && pidMap["RS_485"]!!){
            cmdList.add(Setting("ANSTIME", "Время ответа на Modbus-запрос, мс*10", SettingType.Integer).apply {
                min = 0f
                max = 300f
                default = "50"
                trueMin = 50f
            })
        }
        // The DWT_IVIT range 1..7 covers all seven rates. The other list drops 2400 and 4800 and
        // starts at 3, so 3..7 still gives five values for five entries, and both keep default 7.
        if (DWT_IVIT) {
            cmdList.add(Setting("BAUDRATE", "Скорость послед. порта", SettingType.Choice).apply {
                min = 1f
                max = 7f
                choiceList = arrayListOf("2400", "4800", "9600", "19200", "38400", "57600", "115200")
                default = "7"
            })
        } else {
            cmdList.add(Setting("BAUDRATE", "Скорость послед. порта", SettingType.Choice).apply {
                min = 3f
                max = 7f
                choiceList = arrayListOf("9600", "19200", "38400", "57600", "115200",)
                default = "7"
            })
        }
        cmdList.add(Setting("PARITY", "Бит чётности послед. порта", SettingType.Choice).apply {
            min = 0f
            max = 2f
            choiceList = arrayListOf("Нет","Четный","Нечетный")
            default = "0"
        })
        // The range 0..3 gives four values for the four stop-bit options.
        cmdList.add(Setting("STOPBITS", "Стоп-биты послед. порта", SettingType.Choice).apply {
            min = 0f
            max = 3f
            choiceList = arrayListOf("1.0", "0.5", "2.0", "1.5")
            default = "0"
        })
    }

    /**
     * The header is added only with WiFi. On the LTE path the rows are placed in a group titled
     * after ping instead.
     */
    fun addPingGroup(){
        if (pidMap["WiFi"]!!) {
            cmdList.add(Setting("PING", "Настройки ping-запросов", SettingType.Header))
        }
        cmdList.add(Setting("PING_IP", "IP-адрес для запросов", SettingType.IP).apply {
            max = 15f
            default = "8.8.8.8"
        })
        cmdList.add(Setting("PING_NUM", "Количество запросов ", SettingType.Integer).apply {
            min = 1f
            max = 10f
            default = "1"
        })
    }

    /**
     * Adds the modem identifiers as rows in the LTE settings batch.
     */
    fun addLTEGroup(){
        cmdList.add(Setting("IMEI", "ID мобильного оборудования", SettingType.String))
        cmdList.add(Setting("ICCID", "ID SIM", SettingType.String))
    }

    /**
     * Appends the TCP/IP rows to cmdList regardless of the argument.
     */
    fun addEthernetGroup(list: List<Setting>){
        cmdList.add(Setting("DHCP_MODE", "Режим автополучения настроек", SettingType.Boolean).apply {
            // DHCP is off by default on DWT_IVIT devices and on for every other family.
            default = if(DWT_IVIT) "0" else "1"
        })
        cmdList.add(Setting("TCPIP_HOST", "Сетевой IP-адрес", SettingType.IP).apply {
            max = 15f
            default = "192.168.0.254"
        })
        cmdList.add(Setting("TCPIP_NETMASK", "Маска подсети", SettingType.IP).apply {
            max = 15f
            default = "255.255.255.0"
        })
        cmdList.add(Setting("TCPIP_GETWAY", "Адрес шлюза сети", SettingType.IP).apply {
            max = 15f
            default = "192.168.0.1"
        })
        cmdList.add(Setting("TCPIP_DNS", "Адрес DNS-сервера", SettingType.IP).apply {
            max = 15f
            default = "192.168.0.1"
        })
        cmdList.add(Setting("MODBUSTCPIP_KEEPALIVE", "Время удержания соед. сервером", SettingType.Integer).apply {
            min = 0f
            max = 7200f
            default = "60"
            trueMin = 5f
        })
    }

    /**
     * Unlike the other helpers, appends to the list it is given. Its callers pass cmdList.
     */
    fun addCo2Group(list: MutableList<Setting>){
        list.add(Setting("CO2", "Уровень CO2", SettingType.Header))
        list.add(Setting("CO2UP", "Верхний порог, ppm", SettingType.Float).apply {
            min = 0f
            max = 10000f
            default = "8000"
        })
        list.add(Setting("CO2TIMEUP", "Время до вкключения, мин", SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })
        list.add(Setting("CO2DOWN", "Нижний порог, ppm", SettingType.Float).apply {
            min = 0f
            max = 10000f
            default = "1500"
        })
        list.add(Setting("CO2TIMEDOWN", "Время до включения, мин", SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })
    }

    /**
     * Blanks the values but keeps the entries. A CO2 entry removed from infoList for an earlier
     * device is put back in its place, after ICCID. cloud is set again only by a stick with a
     * cloud folder.
     */
    fun clearStats(){
        cloud = false
        // The row is reinserted only if none is present, so repeated calls never add a second one.
        // Index 4 is valid because removal in createInterfaceEco touches only CO2 rows, which
        // leaves the seven others.
        if (infoList.none { it.name == "CO2" }) infoList.add(4, co2Info())
        // Rows are kept and only their values are blanked.
        infoList.forEach { it.value = ""}
        wifiStatusList.forEach { it.value = ""}
        cloudStatusList.forEach { it.value = ""}
    }

    /**
     * Chooses a builder from the raw bits; the two pidMap tests match the ECO and DWT_IVIT flags.
     * If neither the ECO nor the DWT_GROUP bit is set, nothing is built, and groupList and cmdList
     * keep whatever an earlier call left.
     */
    fun createInterface(){
        if (pidMap["ECO"]!! && !(pidMap["DWT_GROUP"]!!)) createInterfaceEco()
        if (pidMap["ECO"]!! && (pidMap["DWT_GROUP"]!!)) createInterfaceDwtIvit()
        if (GATEWAY) createInterfaceGateway()
    }

    /**
     * For pid 2051 (DWT_GROUP, Ethernet, RS_485) it produces these groups: serial port, TCP/IP,
     * time sync, MQTT client, and then the polling selector.
     */
    fun createInterfaceGateway(){
        cmdList.clear()
        groupList.clear()

        // These two headers are not copied on their own. They join the first group that is stored,
        // which is the serial-port group, or the TCP/IP group when RS_485 is off.
        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("MAINFW_VERSION", "", SettingType.Header))

        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            // Copy first, then clear. The group keeps its rows and the next helper starts from an
            // empty cmdList.
            groupList.add(SettingGroup("Настройка послед. порта", cmdList.toMutableList()))
            cmdList.clear()
        }
        if (pidMap["Ethernet"]!!) {
            addEthernetGroup(cmdList)
            groupList.add(SettingGroup("Настройка TCP/IP", cmdList.toMutableList()))
            cmdList.clear()
            addTimeSync()
            groupList.add(SettingGroup("Настройка синхронизации времени", cmdList.toMutableList()))
            cmdList.clear()
            if (pidMap["RelCloud"]!!) {
                addGarvimexGroup()
                groupList.add(SettingGroup("Настройка подключения к облаку Relsibcloud", cmdList.toMutableList()))
                cmdList.clear()
            } else {
                addMqttGroup()
                groupList.add(SettingGroup("Настройка MQTT-клиента", cmdList.toMutableList()))
                cmdList.clear()
                // Runs only on the non-RelCloud path, after the MQTT group has been stored and
                // cmdList cleared.
                SpecUtil.addSpecifications()
            }
        }
        if (pidMap["BT"]!!){
            addBtTimeout()
            groupList.add(SettingGroup("Настройки BT", cmdList.toMutableList()))
            cmdList.clear()
        }

        // The 30 per-slot groups go to gtElementList rather than groupList.
        addGateWayRsElements()
        val idList = mutableListOf<String>().apply {
            repeat(30){
                add(it.toString())
            }
        }
        // The selector group has no rows. Its head choice, 0..29, has as many labels as
        // gtElementList has slot groups.
        groupList.add(SettingGroup("Опрос устройства № ------------>", mutableListOf()).apply {
            headSetting = Setting(
                "GW", "Опрос устройства №", SettingType.Choice).apply {
                    choiceList = idList.toMutableList()
                    min = 0f
                    max = 29f
                }
        })
    }

    /**
     * Builds at most two groups. If neither RS_485 nor Ethernet is set, groupList stays empty and
     * the two headers remain in cmdList.
     */
    fun createInterfaceDwtIvit(){
        cmdList.clear()
        groupList.clear()

        cmdList.add(Setting("SERIAL_NUM", "", SettingType.Header))
        cmdList.add(Setting("FW_VERSION", "", SettingType.Header))

        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            groupList.add(SettingGroup("Настройка послед. порта", cmdList.toMutableList()))
            cmdList.clear()
        }
        if (pidMap["Ethernet"]!!) {
            addEthernetGroup(cmdList)
            groupList.add(SettingGroup("Настройка TCP/IP", cmdList.toMutableList()))
            cmdList.clear()
        }
    }

    /**
     * Order of groups: general, RS-485 network, optional LTE ping and time sync, the connectivity
     * group, then alarm thresholds. The CO2 readout row is removed first when the device has no
     * CO2 sensor.
     */
    fun createInterfaceEco(){
        cmdList.clear()
        groupList.clear()

        if (!(pidMap["CO2"]!!)) {
            // clearStats puts the entry back when the next stick is read.
            infoList.removeAll { it.name == "CO2"}
        }

        cmdList.add(Setting("DEVNAME", "Наимен. объекта", SettingType.String).apply {
            min = 0f
            max = 63f
            width = 125.dp
            default = ""
        })
        cmdList.add(Setting("LOCNAME", "Наимен. зоны контроля", SettingType.String).apply {
            min = 0f
            max = 63f
            width = 125.dp
            default = ""
        })
        // The archive period runs from 1 to 60 minutes; 0 is outside the range.
        cmdList.add(Setting("PERIOD", "Период записи в архив, мин",SettingType.Integer).apply {
            min = 1f
            max = 60f
            default = "1"
        })
        // Two positions pair with the range 1..2. Default 2 is the last one.
        if (pidMap["EXT_SENSOR"]!!) {
            cmdList.add(Setting("SENSOR", "Положение сенсора",
                SettingType.Choice).apply {
                min = 1f
                max = 2f
                choiceList = arrayListOf("Выносной", "встроенный")
                default = "2"
            })
        }
        if (pidMap["CO2"]!!) {
            cmdList.add(Setting("ASC","Авто-калибровка по СO2", SettingType.Boolean).apply {
                default = "0"
            })
        }
        // The general group is stored before the network helpers run, so their rows never mix with
        // it.
        groupList.add(SettingGroup("Общие настройки", cmdList.toMutableList()))
        cmdList.clear()

        if (pidMap["RS_485"]!!) {
            addRS485Group(cmdList)
            groupList.add(SettingGroup("Настройка сетевых параметров", cmdList.toMutableList()))
            cmdList.clear()
        }
        // The Wi-Fi and ping rows are not grouped here. They stay in cmdList until the
        // connectivity step below stores them.
        if (pidMap["WiFi"]!!) {
            addWiFiGroup()
        }
        if (pidMap["WiFi"]!!) {
            addPingGroup()
        }
        // On LTE, the modem IDs and ping rows are grouped together. Time sync then gets its own
        // group, and cmdList is empty again before the connectivity step.
        if (pidMap["LTE"]!!) {
            addLTEGroup()
            addPingGroup()
            groupList.add(SettingGroup("Настройки ping-запросов", cmdList.toMutableList()))
            cmdList.clear()
            addTimeSync()
            groupList.add(SettingGroup("Настройка синхронизации времени", cmdList.toMutableList()))
            cmdList.clear()
        }
        // Any network bit adds either the cloud rows or the MQTT rows. Without LTE, everything
        // WiFi and ping left in cmdList joins them in a single group.
        if (pidMap["WiFi"]!! || pidMap["Ethernet"]!! || pidMap["LTE"]!!) {
            if (pidMap["RelCloud"]!!) addGarvimexGroup() else addMqttGroup()

            if (!(pidMap["LTE"]!!)) {
                groupList.add(SettingGroup("Настройка Wi-Fi", cmdList.toMutableList()))
            } else {
                // On the LTE path cmdList holds only the cloud or MQTT rows, so the title names
                // the one chosen.
                val headerString = if (pidMap["RelCloud"]!!) "Настройка подкл. к облаку Garvimex" else "Настройки MQTT-клинта"
                groupList.add(SettingGroup(headerString, cmdList.toMutableList()))
            }
            cmdList.clear()
        }
        // The speaker row stays in cmdList and so ends up at the top of the alarm group.
        if (pidMap["Display"]!!) {
            cmdList.add(Setting("SPEAKER", "Звуковая сигнализация",SettingType.Boolean).apply {
                default = "1"
            })
        }

        cmdList.add(Setting("TEMP", "Температура", SettingType.Header))
        cmdList.add(Setting("TUP", "Верхний порог, °C", SettingType.Float).apply {
            // The temperature limits are -40..70 °C, with defaults of 24 above and 18 below.
            min = -40f
            max = 70f
            default = "24"
        })
        cmdList.add(Setting("TTIMEUP","Время до включения, мин",SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })
        cmdList.add(Setting("TDOWN", "Нижний порог, °C", SettingType.Float).apply {
            min = -40f
            max = 70f
            default = "18"
        })
        cmdList.add(Setting("TTIMEDOWN", "Время до включения, мин",SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })

        cmdList.add(Setting("RH", "Отн. влажность", SettingType.Header))
        // The humidity limits are 0..100 %, with defaults of 60 above and 30 below.
        cmdList.add(Setting("RHUP","Верхний порог, %",SettingType.Float).apply {
            min = 0f
            max = 100f
            default = "60"
        })
        cmdList.add(Setting("RHTIMEUP","Время до включения, мин",SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })
        cmdList.add(Setting("RHDOWN", "Нижний порог, %", SettingType.Float).apply {
            min = 0f
            max = 100f
            default = "30"
        })
        cmdList.add(Setting("RHTIMEDOWN","Время до включения, мин",SettingType.Integer).apply {
            min = 0f
            max = 120f
            default = "0"
        })
        // The CO2 thresholds go into the same alarm group, after humidity.
        if (pidMap["CO2"]!!) {
            addCo2Group(cmdList)
        }
        // Stored last. The final clear leaves cmdList empty for the next builder.
        groupList.add(SettingGroup("Настройка сигнализации", cmdList.toMutableList()))
        cmdList.clear()
    }
}
