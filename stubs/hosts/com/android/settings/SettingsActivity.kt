// Stand-in for Settings' SettingsActivity and SubSettings: onCreate runs through the Xposed
// stand-in.
package com.android.settings

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import hosts.hooked

open class SettingsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        hooked(SettingsActivity::class.java, "onCreate", this, savedInstanceState) { args ->
            super.onCreate(args[0] as Bundle?)
        }
    }
}

class SubSettings : SettingsActivity()
