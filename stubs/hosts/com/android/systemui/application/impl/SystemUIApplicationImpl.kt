// Stand-in for SystemUI's application class: its onCreate runs through the Xposed stand-in, where
// the module's start hook waits.
package com.android.systemui.application.impl

import android.app.Application
import hosts.hooked

class SystemUIApplicationImpl : Application() {
    override fun onCreate() {
        hooked(SystemUIApplicationImpl::class.java, "onCreate", this) { super.onCreate() }
    }
}
