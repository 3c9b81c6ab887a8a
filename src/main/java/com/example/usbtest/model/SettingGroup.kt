package com.example.usbtest.model

/**
 * Named, mutable list of Settings with an optional linked group, head setting and nested query
 * groups.
 */
class SettingGroup(val groupName : String, var list: MutableList<Setting>) {
    var settingGroup : SettingGroup? = null
    var headSetting : Setting? = null
    var queryList : MutableList<SettingGroup> = ArrayList()
}
