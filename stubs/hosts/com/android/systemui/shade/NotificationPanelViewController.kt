// Stand-in for SystemUI's notification panel controller: its configuration listener refreshes the
// panel; tracking and the expanded height open it. Hooked methods run through the Xposed stand-in.
package com.android.systemui.shade

import android.content.res.Configuration
import android.view.View
import hosts.hooked

class NotificationPanelViewController(private val mView: View) {
    private var mBarState = 0
    private var expandedHeight = 0f

    /** The uiMode of each configuration the panel refreshed for. */
    val refreshes = ArrayList<Int>()
    val configurationListener = ConfigurationListener(this)

    fun isExpanded(): Boolean = expandedHeight > 0f

    fun onTrackingStarted() {
        hooked(NotificationPanelViewController::class.java, "onTrackingStarted", this) {}
    }

    fun setExpandedHeightInternal(height: Float) {
        hooked(NotificationPanelViewController::class.java, "setExpandedHeightInternal", this, height) { args ->
            expandedHeight = args[0] as Float
        }
    }

    class ConfigurationListener(@JvmField val `this$0`: NotificationPanelViewController) {
        fun onConfigChanged(newConfig: Configuration) {
            hooked(ConfigurationListener::class.java, "onConfigChanged", this, newConfig) { args ->
                `this$0`.refreshes += (args[0] as Configuration).uiMode
            }
        }
    }
}
