// Stand-in for SystemUI's quick settings panel controllers: each refreshes its panel on a
// configuration change and tracks whether it listens or is expanded. Hooked methods run through the
// Xposed stand-in.
package com.android.systemui.qs

import android.content.res.Configuration
import android.view.View
import hosts.hooked

open class SecQSPanelControllerBase(private val view: View) {
    private var mListening = false
    private var mExpanded = false

    /** The uiMode of each configuration the panel refreshed for. */
    val refreshes = ArrayList<Int>()

    fun getView(): View = view

    fun setListening(listening: Boolean) {
        hooked(SecQSPanelControllerBase::class.java, "setListening", this, listening) { args -> mListening = args[0] as Boolean }
    }

    fun setExpanded(expanded: Boolean) {
        hooked(SecQSPanelControllerBase::class.java, "setExpanded", this, expanded) { args -> mExpanded = args[0] as Boolean }
    }

    fun onViewDetached() {
        hooked(SecQSPanelControllerBase::class.java, "onViewDetached", this) { mListening = false }
    }
}

class SecQSPanelController(view: View) : SecQSPanelControllerBase(view) {
    fun onConfigurationChanged(newConfig: Configuration) {
        hooked(SecQSPanelController::class.java, "onConfigurationChanged", this, newConfig) { args ->
            refreshes += (args[0] as Configuration).uiMode
        }
    }
}

class SecQuickQSPanelController(view: View) : SecQSPanelControllerBase(view) {
    fun onConfigurationChanged(newConfig: Configuration) {
        hooked(SecQuickQSPanelController::class.java, "onConfigurationChanged", this, newConfig) { args ->
            refreshes += (args[0] as Configuration).uiMode
        }
    }
}
