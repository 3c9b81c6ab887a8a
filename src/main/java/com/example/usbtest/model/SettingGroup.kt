package com.example.usbtest.model

class SettingGroup(val groupName : String, var list: List<Setting>) {
    /**
     * Starts null like headSetting, while queryList starts empty.
     */
    var settingGroup : SettingGroup? = null
    var headSetting : Setting? = null
    var queryList : List<SettingGroup> = ArrayList()
}
