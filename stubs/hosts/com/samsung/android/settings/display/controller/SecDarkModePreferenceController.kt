// Stand-in for Samsung Settings' dark mode controller: a choice posts the runnable ($1) that calls
// UiModeManager.setNightMode; a choice within a second of the last switch is dropped while the theme
// change settles. The runnable and setNightMode run through the Xposed stand-in.
package com.samsung.android.settings.display.controller

import android.app.UiModeManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import hosts.hooked
import io.github.libxposed.api.XposedFramework

class SecDarkModePreferenceController(context: Context) {
    private val uiModeManager = context.getSystemService(UiModeManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var selected = "0"
    private var switchedAt = -SETTLE_MS
    var scheduled = false

    fun getSelectedValue(): String = selected

    fun isDarkModeScheduled(): Boolean = scheduled

    fun onChoice(value: String) {
        if (SystemClock.uptimeMillis() - switchedAt < SETTLE_MS) return
        switchedAt = SystemClock.uptimeMillis()
        selected = value
        handler.post(`1`(uiModeManager, if (value == "1") UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO))
    }

    class `1`(@JvmField val `val$uiModeManager`: UiModeManager, @JvmField val `val$value`: Int) : Runnable {
        override fun run() {
            hooked(`1`::class.java, "run", this) { XposedFramework.call(SET_NIGHT_MODE, `val$uiModeManager`, `val$value`) }
        }
    }

    /** The radio preference's view-bound listener, leading back to this controller. */
    class `$ExternalSyntheticLambda0`(@JvmField val `f$0`: SecDarkModePreferenceController)

    private companion object {
        const val SETTLE_MS = 1_000L
        val SET_NIGHT_MODE = UiModeManager::class.java.getMethod("setNightMode", Int::class.javaPrimitiveType)
    }
}
