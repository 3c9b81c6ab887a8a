/*
 * Describes one configurable entry by name, description and SettingType, with mutable bounds,
 * value, default, width, regex and choices.
 */
package com.example.usbtest.model

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class Setting(
    val name : String,
    var desc : String,
    var type: SettingType
) {
    var trueMin = 0f
    var min = 0f
    var max = 0f
    var extDesc = ""
    var value = ""
    var action : ActionType = ActionType.QrCloud
    var default = ""
    var width : Dp = 0.dp
    var regex = Regex("")
    /**
     * Starts as one empty string, not an empty list.
     */
    var choiceList : List<String> =
        listOf("")
    var choiceMap : Map<Int, String> = emptyMap()
}
