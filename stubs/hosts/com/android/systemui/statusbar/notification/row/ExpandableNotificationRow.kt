// Stand-in for SystemUI's notification row: counts its ui mode updates;
// onUiModeChanged runs through the Xposed stand-in.
package com.android.systemui.statusbar.notification.row

import android.content.Context
import android.widget.FrameLayout
import hosts.hooked

class ExpandableNotificationRow(context: Context) : FrameLayout(context) {
    private var mRemoved = false
    var headsUp = false
    var uiModeUpdates = 0

    fun isHeadsUpState(): Boolean = headsUp

    fun onUiModeChanged() {
        hooked(ExpandableNotificationRow::class.java, "onUiModeChanged", this) { uiModeUpdates++ }
    }
}
