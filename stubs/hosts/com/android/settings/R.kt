// Stand-in for the resource ids of Settings' own APK that the module looks up by name.
package com.android.settings

object R {
    object id {
        const val app_bar = 0x7f3a0001
        const val app_list_type = 0x7f3a0002
        const val default_app_settings_layout = 0x7f3a0003
        const val filter_menu = 0x7f3a0004
        const val group_filter = 0x7f3a0005
        const val order_size = 0x7f3a0006
        const val search_app_list_menu = 0x7f3a0007
        const val switch_widget = 0x7f3a0008
        const val sort_order_size = 0x7f3a0009
        const val show_system = 0x7f3a000a
    }

    object string {
        const val all_apps = 0x7f3b0001
    }
}
