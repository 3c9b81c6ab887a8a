/*
 * Builds the editable settings tree for three device specifications, each with three text settings
 * and five register queries, and fills every default from two preset maps. The init block fills
 * the maps once. addSpecifications then turns them into SettingGroup objects in gtSpecList,
 * looking up each default by a key made of digit indices. Calling it again clears and rebuilds the
 * list, so earlier Setting objects are replaced.
 */
package com.example.usbtest.utils

import com.example.usbtest.model.Setting
import com.example.usbtest.model.SettingGroup
import com.example.usbtest.model.SettingType

object SpecUtil {

    /**
     * Filled only by addSpecifications and empty until it runs.
     */
    val gtSpecList = mutableListOf<SettingGroup>()

    /**
     * Keys are the spec index followed by the field index: "12" is spec 1's MQTT content template,
     * in the order the settings are added below.
     */
    val defValSpecs = mutableMapOf<String, String>()

    /**
     * Keys are the spec, query and field indices: "042" is spec 0, query 4, address field. Field
     * order is type, function, address, quantity.
     */
    val defValQueries = mutableMapOf<String, String>()

    init{
        defValSpecs.clear()
        defValSpecs["00"] = "EClerk-Eco-M-RHTС"
        defValSpecs["01"] = "/eeco"
        defValSpecs["02"] = "{\"addr\":%a,\"time\":\"%s\",\"temp\":%1.0,\"rh\":%1.1,\"co2\":%1.2,\"err\":%2,\"sn\":%0}"
        defValSpecs["10"] = "ИВИТ-M-RS"
        defValSpecs["11"] = "/ivit"
        defValSpecs["12"] = "{\"addr\":%a,\"time\":\"%s\",\"temp\":%2.0,\"rh\":%1,\"dewpoint\":%2.1,\"err\":%3,\"sn\":%0}"
        defValSpecs["20"] = "ПАС01-RS"
        defValSpecs["21"] = "/pas01"
        defValSpecs["22"] = "{\"addr\":%a,\"time\":\"%s\",\"val\":%1,\"outofrange\":%2.0,\"err\":%3,\"inttemp\":%4,\"sn\":%0}"

        // Each spec needs all twenty entries, five queries times four fields; a missing key makes
        // the !! lookup below throw.
        defValQueries["000"] = "5" //TYPE
        defValQueries["001"] = "4" //FUNC
        defValQueries["002"] = "8" //ADDR
        defValQueries["003"] = "2" //QUANTITY
        defValQueries["010"] = "7"
        defValQueries["011"] = "4"
        defValQueries["012"] = "0"
        defValQueries["013"] = "6"
        defValQueries["020"] = "8"
        defValQueries["021"] = "2"
        defValQueries["022"] = "51"
        defValQueries["023"] = "1"
        defValQueries["030"] = "6"
        defValQueries["031"] = "4"
        defValQueries["032"] = "10"
        defValQueries["033"] = "2"
        defValQueries["040"] = "9"
        defValQueries["041"] = "16"
        defValQueries["042"] = "1006"
        defValQueries["043"] = "2"

        defValQueries["100"] = "5"
        defValQueries["101"] = "3"
        defValQueries["102"] = "3"
        defValQueries["103"] = "2"
        defValQueries["110"] = "7"
        defValQueries["111"] = "4"
        defValQueries["112"] = "22"
        defValQueries["113"] = "2"
        defValQueries["120"] = "7"
        defValQueries["121"] = "4"
        defValQueries["122"] = "34"
        defValQueries["123"] = "4"
        defValQueries["130"] = "8"
        defValQueries["131"] = "2"
        defValQueries["132"] = "40"
        defValQueries["133"] = "1"
        defValQueries["140"] = "0"
        defValQueries["141"] = "4"
        defValQueries["142"] = "0"
        defValQueries["143"] = "0"

        defValQueries["200"] = "5"
        defValQueries["201"] = "3"
        defValQueries["202"] = "3"
        defValQueries["203"] = "2"
        defValQueries["210"] = "7"
        defValQueries["211"] = "4"
        defValQueries["212"] = "0"
        defValQueries["213"] = "2"
        defValQueries["220"] = "8"
        defValQueries["221"] = "2"
        defValQueries["222"] = "47"
        defValQueries["223"] = "1"
        defValQueries["230"] = "8"
        defValQueries["231"] = "2"
        defValQueries["232"] = "39"
        defValQueries["233"] = "1"
        defValQueries["240"] = "7"
        defValQueries["241"] = "4"
        defValQueries["242"] = "8"
        defValQueries["243"] = "2"
    }


    /**
     * Replaces gtSpecList contents with three fresh groups on every call.
     */
    fun addSpecifications(){
        gtSpecList.clear()
        for (i in 0 until 3){
            val specSettingList = mutableListOf<Setting>()
            val specGroup = SettingGroup("Спецификация " + i, specSettingList)


            // Names are prefixed with the spec index, e.g. "2_DEVNAME", so each spec's settings
            // stay distinct.
            val deviceName = Setting(i.toString() + "_DEVNAME", "Наименование прибора", SettingType.String)
            deviceName.max = 23f
            val publication = Setting(i.toString() + "_MQTTTOPIC", "Дополнение темы MQTT публикации", SettingType.String)
            publication.max = 63f
            val content = Setting(i.toString() + "_MQTTCONTENT", "Содержимое для MQTT публикации", SettingType.String)
            content.max = 127f
            specSettingList.add(deviceName)
            specSettingList.add(publication)
            specSettingList.add(content)
            for ((index, setting) in specSettingList.withIndex()) {
                // The key is the spec index followed by the list position, so the add order above
                // must match defValSpecs: i=1 and index=1 give "11", the topic default.
                setting.default = defValSpecs["" + i + index]!!
            }
            // The head setting selects among choices 0 to 2; its max of 3 equals the choice count,
            // as with the type (10) and quantity (9) lists below.
            val select = Setting("SPEC " + i, "Спецификация " + i, SettingType.Choice)
            select.choiceList = arrayListOf("0", "1", "2")
            select.max = 3f
            specGroup.headSetting = select
            // Five queries per spec; query setting names carry both indices, e.g. "1_ADDR3".
            for (q in 0 until 5) {
                val queryList = mutableListOf<Setting>()
                val queryType = Setting(i.toString() + "_TYPE" + q, "Тип данных", SettingType.Choice)
                queryType.choiceList = arrayListOf("Нет", "UINT16", "INT16", "INT16D10", "INT16D100", "UINT32", "INT32", "FLOAT32", "BIT", "TIME")
                queryType.max = 10f
                val function = Setting(i.toString() + "_FUNC" + q, "Функция Modbus", SettingType.ChoiceString)
                function.choiceList = listOf("2", "3", "4", "16")
                val address = Setting(i.toString() + "_ADDR" + q, "Адрес", SettingType.Integer)
                val quantity = Setting(i.toString() + "_QUANTITY" + q, "Кол-во регистров", SettingType.Choice)
                quantity.choiceList = arrayListOf("0", "1", "2", "3", "4", "5", "6", "7", "8")
                quantity.max = 9f
                queryList.add(queryType)
                queryList.add(function)
                queryList.add(address)
                queryList.add(quantity)
                for ((index, setting) in queryList.withIndex()) {
                    // Every index is a single digit (i<3, q<5, index<4), so plain concatenation
                    // gives unique keys: i=2, q=4, index=3 gives "243".
                    setting.default = defValQueries["" + i + q + index]!!
                }
                val settingGroup = SettingGroup("Запрос " + q, queryList)
                // Queries are attached to the spec group's queryList, separate from its own list,
                // which holds only the three text settings.
                specGroup.queryList.add(settingGroup)
            }
            gtSpecList.add(specGroup)
        }
    }
}
