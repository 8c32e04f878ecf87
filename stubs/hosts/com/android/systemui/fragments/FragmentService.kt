// Stand-in for SystemUI's fragment hosts: a configuration change is posted to each host
// ($$ExternalSyntheticLambda0), whose manager reloads its fragments when the change is one it cares
// about. The posted run and applyNewConfig go through the Xposed stand-in.
package com.android.systemui.fragments

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.android.settingslib.applications.InterestingConfigChanges
import hosts.hooked

class FragmentHostManager {
    private val mConfigChanges = InterestingConfigChanges(
        ActivityInfo.CONFIG_UI_MODE or ActivityInfo.CONFIG_DENSITY or ActivityInfo.CONFIG_LOCALE or Int.MIN_VALUE,
    )
    var reloads = 0

    fun onConfigurationChanged(newConfig: Configuration) {
        if (mConfigChanges.applyNewConfig(newConfig)) reloads++
    }
}

class FragmentService {
    class FragmentHostState(private val mFragmentHostManager: FragmentHostManager) {
        fun sendConfigurationChange(newConfig: Configuration) {
            Handler(Looper.getMainLooper()).post(`$ExternalSyntheticLambda0`(this, newConfig))
        }

        class `$ExternalSyntheticLambda0`(
            @JvmField val `f$0`: FragmentHostState,
            @JvmField val `f$1`: Configuration,
        ) : Runnable {
            override fun run() {
                hooked(`$ExternalSyntheticLambda0`::class.java, "run", this) {
                    `f$0`.mFragmentHostManager.onConfigurationChanged(`f$1`)
                }
            }
        }
    }
}
