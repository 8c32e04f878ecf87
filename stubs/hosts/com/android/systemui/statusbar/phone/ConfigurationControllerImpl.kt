// Stand-in for SystemUI's ConfigurationControllerImpl: it keeps the last configuration and tells its
// listeners what a new one changed. onConfigurationChanged runs through the Xposed stand-in.
package com.android.systemui.statusbar.phone

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import hosts.hooked

/**
 * Unlike SystemUI, where only an assets-path change fires onThemeChanged, here a ui mode change
 * fires it as well.
 */
class ConfigurationControllerImpl(private val context: Context) {
    interface ConfigurationListener {
        fun onConfigChanged(newConfig: Configuration) {}

        fun onThemeChanged() {}

        fun onUiModeChanged() {}
    }

    private val lastConfig = Configuration(context.resources.configuration)
    private val listeners = ArrayList<ConfigurationListener>()

    fun addCallback(listener: ConfigurationListener) {
        listeners += listener
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        hooked(ConfigurationControllerImpl::class.java, "onConfigurationChanged", this, newConfig) { args ->
            val config = args[0] as Configuration
            val changes = lastConfig.updateFrom(config)
            listeners.forEach { it.onConfigChanged(config) }
            if (changes and ActivityInfo.CONFIG_UI_MODE != 0) listeners.forEach { it.onUiModeChanged() }
            if (changes and (CONFIG_ASSETS_PATHS or ActivityInfo.CONFIG_UI_MODE) != 0) {
                listeners.forEach { it.onThemeChanged() }
            }
        }
    }

    private companion object {
        const val CONFIG_ASSETS_PATHS = Int.MIN_VALUE
    }
}
