// Stand-in for the One UI launcher's application class: its onCreate runs through the Xposed
// stand-in, where the module's start hook waits.
package com.sec.android.app.launcher

import android.app.Application
import hosts.hooked

class LauncherApplication : Application() {
    override fun onCreate() {
        hooked(LauncherApplication::class.java, "onCreate", this) { super.onCreate() }
    }
}
