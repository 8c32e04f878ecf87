// Stand-in for Samsung SystemUI's volume panel action: what the panel is asked to do.
package com.samsung.systemui.splugins.volume

class VolumePanelAction(private val type: ActionType) {
    enum class ActionType { ACTION_PANEL_SHOW, ACTION_PANEL_HIDE }

    fun getActionType(): ActionType = type
}
