// Stand-in for SystemUI's navigation bar: its controller repositions the bar on a configuration
// change; the bar view (Samsung's) in its frame holds the buttons and the gestural mode. Hooked
// methods run through the Xposed stand-in.
package com.android.systemui.navigationbar.views

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import com.android.systemui.navigationbar.buttons.ButtonDispatcher
import hosts.hooked

class NavigationBar(private val mFrame: View) {
    private var mNavBarMode = GESTURAL
    private var mCurrentRotation = 0
    var repositions = 0

    fun onConfigurationChanged(newConfig: Configuration) {
        hooked(NavigationBar::class.java, "onConfigurationChanged", this, newConfig) { repositionNavigationBar(mCurrentRotation) }
    }

    fun repositionNavigationBar(rotation: Int) {
        hooked(NavigationBar::class.java, "repositionNavigationBar", this, rotation) { repositions++ }
    }

    companion object {
        const val GESTURAL = 2
    }
}

open class NavigationBarView(context: Context) : FrameLayout(context) {
    private var mNavBarMode = NavigationBar.GESTURAL
    private var mNavbarFlags = 0
    private val buttons = List(4) { ButtonDispatcher() }
    var iconUpdates = 0

    fun getBackButton() = buttons[0]

    fun getHomeButton() = buttons[1]

    fun getRecentsButton() = buttons[2]

    fun getAccessibilityButton() = buttons[3]
}

class SamsungNavigationBarView(context: Context) : NavigationBarView(context)

class NavigationBarFrame(context: Context) : FrameLayout(context)
