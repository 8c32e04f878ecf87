// Stand-in for SystemUI's ViewConfigCoordinator: a theme change reinflates the notification rows,
// a ui mode change updates each row's colours. Both run through the Xposed stand-in.
package com.android.systemui.statusbar.notification.collection.coordinator

import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.android.systemui.statusbar.phone.ConfigurationControllerImpl
import hosts.hooked

class ViewConfigCoordinator : ConfigurationControllerImpl.ConfigurationListener {
    val rows = ArrayList<ExpandableNotificationRow>()
    var reinflations = 0

    override fun onThemeChanged() {
        hooked(ViewConfigCoordinator::class.java, "onThemeChanged", this) {
            reinflations++
        }
    }

    override fun onUiModeChanged() = updateNotificationsOnUiModeChanged()

    fun updateNotificationsOnUiModeChanged() {
        hooked(ViewConfigCoordinator::class.java, "updateNotificationsOnUiModeChanged", this) {
            rows.forEach { it.onUiModeChanged() }
        }
    }
}
