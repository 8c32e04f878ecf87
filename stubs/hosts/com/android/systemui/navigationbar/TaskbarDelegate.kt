// Stand-in for SystemUI's taskbar module type; no taskbar runs here.
package com.android.systemui.navigationbar

class TaskbarDelegate
