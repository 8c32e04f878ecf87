// Stand-in for Settings' SettingsActivity and SubSettings: onCreate runs through the Xposed
// stand-in and shows the page's app bar.
package com.android.settings

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.android.material.appbar.AppBarLayout
import hosts.hooked

open class SettingsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        hooked(SettingsActivity::class.java, "onCreate", this, savedInstanceState) { args ->
            super.onCreate(args[0] as Bundle?)
            setContentView(AppBarLayout(this).apply { id = R.id.app_bar })
        }
    }
}

class SubSettings : SettingsActivity()
