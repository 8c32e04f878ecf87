// Stand-in for Samsung SystemUI's volume dialog: its callbacks refresh the panel on a configuration
// change; the panel shows or hides on a dispatched action and reports its state. Hooked methods run
// through the Xposed stand-in.
package com.android.systemui.volume

import com.samsung.systemui.splugins.volume.VolumePanelAction
import hosts.hooked

class SamsungVolumeDialogImpl {
    private val callbacks = Callbacks(this)
    private val volumePanel = VolumePanel()
    var refreshes = 0

    val configurationCallbacks: Callbacks get() = callbacks
    val panel: VolumePanel get() = volumePanel

    class Callbacks(@JvmField val `this$0`: SamsungVolumeDialogImpl) {
        fun onConfigurationChanged() {
            hooked(Callbacks::class.java, "onConfigurationChanged", this) { `this$0`.refreshes++ }
        }
    }

    class VolumePanel {
        private var showing = false

        fun getVolumePanelCurrentState(): VolumePanelState = VolumePanelState(showing)

        fun dispatch(action: VolumePanelAction, fromUser: Boolean) {
            hooked(VolumePanel::class.java, "dispatch", this, action, fromUser) { args ->
                showing = (args[0] as VolumePanelAction).getActionType() == VolumePanelAction.ActionType.ACTION_PANEL_SHOW
            }
        }
    }

    class VolumePanelState(private val showing: Boolean) {
        fun isShowing() = showing

        fun isShowingSubDisplayVolumePanel() = false

        fun isAnimating() = false

        fun isShowingVolumeLimiterDialog() = false

        fun isShowingVolumeSafetyWarningDialog() = false

        fun isShowingVolumeCsd100WarningDialog() = false
    }

    fun destroy() {
        hooked(SamsungVolumeDialogImpl::class.java, "destroy", this) {}
    }
}
