package com.bratalia.appwall

/**
 * What a host may set before showing AppWallFragment; the fragment reads it in onViewCreated.
 */
class AppWallConfig {
    var toolbarBgColor: String = "#323c9c"
    var titleColor: String = "#ffffff"
    var title: String = "应用推荐"
    var showBack: Boolean = true
    var toolbarBackIconID: Int = R.drawable.ic_backarrow
    var showSetting: Boolean = false
    var toolbarSettingIconID: Int = R.drawable.app_wall_setting_icon

    companion object {
        val instance = AppWallConfig()
    }
}
