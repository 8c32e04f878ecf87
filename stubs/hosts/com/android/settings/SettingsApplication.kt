// Stand-in for Samsung Settings' application class: its onCreate runs through the Xposed stand-in,
// where the module's start hook waits.
package com.android.settings

import android.app.Application
import hosts.hooked

class SettingsApplication : Application() {
    override fun onCreate() {
        hooked(SettingsApplication::class.java, "onCreate", this) { super.onCreate() }
    }
}
