// Stand-in for SystemUI's notification stack and its controller: the stack's expansion state, its
// children update (run from a pre-draw listener once requested) and the controller's ui mode
// listener ($10), which refreshes the stack's colours. Hooked methods run through the Xposed stand-in.
package com.android.systemui.statusbar.notification.stack

import android.content.Context
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import hosts.hooked

class NotificationStackScrollLayout(context: Context) : FrameLayout(context) {
    private var mIsExpanded = false
    private var mWillExpand = false
    private var mIsExpansionChanging = false
    private var mInHeadsUpPinnedMode = false
    private var mHeadsUpAnimatingAway = false
    private var mPulsing = false
    private var mStatusBarState = 0
    private var mExpandedHeight = 0f
    private var mChildrenUpdateRequested = false
    private val mChildrenUpdater = ChildrenUpdater(this)
    var childrenUpdates = 0
    var colorRefreshes = 0

    class ChildrenUpdater(@JvmField val `this$0`: NotificationStackScrollLayout) : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean =
            hooked(ChildrenUpdater::class.java, "onPreDraw", this) {
                `this$0`.childrenUpdates++
                `this$0`.mChildrenUpdateRequested = false
                `this$0`.viewTreeObserver.removeOnPreDrawListener(this)
                true
            } as Boolean
    }

    fun setIsExpanded(expanded: Boolean) {
        hooked(NotificationStackScrollLayout::class.java, "setIsExpanded", this, expanded) { args ->
            mIsExpanded = args[0] as Boolean
            mExpandedHeight = if (mIsExpanded) 600f else 0f
        }
    }

    fun requestChildrenUpdate() {
        hooked(NotificationStackScrollLayout::class.java, "requestChildrenUpdate", this) {
            if (!mChildrenUpdateRequested) {
                viewTreeObserver.addOnPreDrawListener(mChildrenUpdater)
                mChildrenUpdateRequested = true
                requestLayout()
            }
        }
    }
}

class NotificationStackScrollLayoutController(private val mView: NotificationStackScrollLayout) {
    /** The controller's configuration listener: a ui mode change refreshes the stack's colours. */
    class `10`(@JvmField val `this$0`: NotificationStackScrollLayoutController) {
        fun onUiModeChanged() {
            hooked(`10`::class.java, "onUiModeChanged", this) { `this$0`.mView.colorRefreshes++ }
        }
    }

    val listener = `10`(this)
}
