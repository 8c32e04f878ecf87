// Stand-in for SystemUI's screen decorations: overlay windows at the top and bottom of the screen
// whose layout is applied again on a configuration change. updateLayoutParams runs through the
// Xposed stand-in.
package com.android.systemui

import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import hosts.hooked

class ScreenDecorations(private val windows: WindowManager, private val mOverlays: Array<OverlayWindow?>) {
    class OverlayWindow(@JvmField val rootView: View)

    private var mScreenDecorHwcWindow: View? = null
    var layoutUpdates = 0

    fun getWindowLayoutParams(index: Int): WindowManager.LayoutParams =
        layoutParams(if (index == 0) "ScreenDecorOverlay" else "ScreenDecorOverlayBottom")

    fun updateLayoutParams() {
        hooked(ScreenDecorations::class.java, "updateLayoutParams", this) {
            mOverlays.forEachIndexed { index, overlay ->
                overlay ?: return@forEachIndexed
                windows.updateViewLayout(overlay.rootView, getWindowLayoutParams(index))
                layoutUpdates++
            }
        }
    }

    companion object {
        fun layoutParams(title: String) = WindowManager.LayoutParams(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.TRANSLUCENT,
        ).apply { setTitle(title) }
    }
}
