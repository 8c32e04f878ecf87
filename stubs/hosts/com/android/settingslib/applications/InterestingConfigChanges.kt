// Stand-in for settingslib's InterestingConfigChanges as Samsung SystemUI has it: it keeps the last
// configuration and says whether a new one changed any of the flags it watches; applyNewConfig runs
// through the Xposed stand-in.
package com.android.settingslib.applications

import android.content.res.Configuration
import hosts.hooked

class InterestingConfigChanges(private val mFlags: Int) {
    private val mLastConfiguration = Configuration()

    fun applyNewConfig(newConfig: Configuration): Boolean =
        hooked(InterestingConfigChanges::class.java, "applyNewConfig", this, newConfig) { args ->
            mLastConfiguration.updateFrom(args[0] as Configuration) and mFlags != 0
        } as Boolean
}
