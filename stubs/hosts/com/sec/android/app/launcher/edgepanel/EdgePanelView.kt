// Stand-in for the One UI launcher's edge panel: a view whose configuration callback refreshes it;
// the callback runs through the Xposed stand-in.
package com.sec.android.app.launcher.edgepanel

import android.content.Context
import android.content.res.Configuration
import android.widget.FrameLayout
import hosts.hooked

class EdgePanelView(context: Context) : FrameLayout(context) {
    /** The uiMode of each configuration the panel refreshed for. */
    val refreshes = ArrayList<Int>()

    override fun onConfigurationChanged(newConfig: Configuration) {
        hooked(EdgePanelView::class.java, "onConfigurationChanged", this, newConfig) { args ->
            super.onConfigurationChanged(args[0] as Configuration)
            refreshes += (args[0] as Configuration).uiMode
        }
    }
}
