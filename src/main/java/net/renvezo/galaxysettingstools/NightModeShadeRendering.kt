/*
 * Holds back a notification stack layout's ui-mode colour refresh and its children-update pre-draw
 * while that shade is collapsed on the default display, then replays them once.
 * configurationChanged records a night Theme with a short deadline, and the around-hooks set up in
 * hook capture the receivers of deferred calls into a single Pending. The replay runs from a
 * delayed handler post, from a pre-draw listener once the view stops looking collapsed, or when
 * the view starts expanding. Starting work for a different view flushes the old Pending first.
 * Shared state is only changed on the main looper, and calls on other threads proceed unchanged.
 */
package net.renvezo.galaxysettingstools

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.Display
import android.view.View
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnPreDrawListener
import java.lang.ref.WeakReference

internal class NightModeShadeRendering private constructor() {
    /**
     * uiMode must still match the view's configuration, and deadline is an uptime after which
     * colour refreshes are no longer held back.
     */
    private data class Theme(val uiMode: Int, val deadline: Long)
    /**
     * The listener is removed from the same tree it was added to, even if the view later reports a
     * different observer; colors and children hold the receivers to replay.
     */
    private class Pending(val view: View, val tree: ViewTreeObserver) {
        var colors: Any? = null
        var children: Any? = null
    }

    private val main = Looper.getMainLooper()
    private val handler = Handler(main)
    private var pending: Pending? = null
    private lateinit var preDraw: OnPreDrawListener
    /**
     * Set during replay so both hooks let the replayed calls proceed instead of deferring them
     * again.
     */
    private var replaying = false
    // Lets the next children pre-draw of this view through once after a replay requested it.
    private var redrawOnce: WeakReference<View>? = null
    private var theme: Theme? = null

    /**
     * A zero changes mask keeps the current theme. For a night mode change at uptime 10000, colour
     * refreshes can be held back until 10450.
     */
    fun configurationChanged(changes: Int, nightUiMode: Int) {
        if (changes == 0) return
        theme = if (nightUiMode == 0) {
            null
        } else {
            Theme(nightUiMode, SystemClock.uptimeMillis() + 450L)
        }
    }

    private fun hook(loader: ClassLoader) {
        val layout = loader.loadClass(NSSL)
        val controller = loader.loadClass("${layout.name}Controller")
        val uiTuner = loader.loadClass("${controller.name}\$10")
        // The outer instance of the listener class is the controller, and its mView field yields
        // the layout view that both hooks key on.
        val layoutHost = uiTuner.getDeclaredField("this$0").apply { isAccessible = true }
        val view = controller.getDeclaredField("mView").apply { isAccessible = true }
        val colors = uiTuner.getDeclaredMethod("onUiModeChanged").apply { isAccessible = true }
        val setExpanded = layout.getDeclaredMethod("setIsExpanded", Boolean::class.javaPrimitiveType)
        val requestChildren = layout.getDeclaredMethod("requestChildrenUpdate")
        val childListener = layout.getDeclaredField("mChildrenUpdater").apply { isAccessible = true }
        val childHost = childListener.type.getDeclaredField("this$0").apply { isAccessible = true }
        val childPreDraw = childListener.type.getDeclaredMethod("onPreDraw")
        val childRequest = layout.getDeclaredField("mChildrenUpdateRequested").apply { isAccessible = true }
        val barState = layout.getDeclaredField("mStatusBarState").apply { isAccessible = true }
        val expandedHeight = layout.getDeclaredField("mExpandedHeight").apply { isAccessible = true }
        val expansionState = arrayOf(
            "mIsExpanded",
            "mWillExpand",
            "mIsExpansionChanging",
            "mInHeadsUpPinnedMode",
            "mHeadsUpAnimatingAway",
            "mPulsing",
        ).map { layout.getDeclaredField(it).apply { isAccessible = true } }

        // True only when all of these hold; any expansion flag, nonzero height or other bar state
        // counts as possibly visible.
        fun View.isCollapsed(): Boolean = isAttachedToWindow &&
            display?.displayId == Display.DEFAULT_DISPLAY &&
            barState.getInt(this) == STATUS_BAR_SHADE &&
            expandedHeight.getFloat(this) == 0f &&
            expansionState.none { it.getBoolean(this) }

        // Runs the held-back colour refresh and children update of the pending shade.
        val replay = object : Runnable {
            override fun run() {
                // Clearing pending and dropping the post and listener first makes replay
                // idempotent, so the timer, the listener and direct calls run each Pending at most
                // once.
                val held = pending ?: return
                pending = null
                handler.removeCallbacks(this)
                if (held.tree.isAlive) held.tree.removeOnPreDrawListener(preDraw)
                // Work held for a detached view is dropped.
                if (!held.view.isAttachedToWindow) return
                Trace.beginSection("SettingsTools#refreshHiddenShade")
                replaying = true
                try {
                    try {
                        held.colors?.let { colors.invoke(it) }
                    } finally {
                        // In a finally block so children are still handled if the colour call
                        // throws. While still collapsed, a fresh update is requested and
                        // redrawOnce lets the next pre-draw through; otherwise the captured
                        // pre-draw runs directly.
                        if (held.children != null && held.view.isCollapsed()) {
                            redrawOnce = WeakReference(held.view)
                            requestChildren.invoke(held.view)
                        } else {
                            held.children?.let { childPreDraw.invoke(it) }
                        }
                    }
                } catch (error: ReflectiveOperationException) {
                    HookEntry.log("NIGHT_MODE_SHADE_REFRESH_FAILED ${error::class.java.simpleName}")
                } finally {
                    replaying = false
                    Trace.endSection()
                }
            }
        }

        // Always returns true so no frame is cancelled; it only flushes once the held view no
        // longer looks collapsed.
        preDraw = OnPreDrawListener {
            pending?.let { if (!it.view.isCollapsed()) replay.run() }
            true
        }

        ModernHook.aroundMethod(colors) { chain ->
            if (replaying || Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val target = layoutHost.get(chain.thisObject ?: return@aroundMethod chain.proceed())
                .let(view::get) as? View ?: return@aroundMethod chain.proceed()
            // If the window expired, the mode differs or the shade could be visible, held colours
            // for this view are dropped and the held children update is flushed before proceeding.
            theme?.takeIf {
                SystemClock.uptimeMillis() <= it.deadline &&
                target.resources.configuration.uiMode == it.uiMode &&
                target.isCollapsed()
            } ?: run {
                pending?.takeIf { it.view === target }?.colors = null
                if (pending?.view === target) replay.run()
                return@aroundMethod chain.proceed()
            }
            // With no Pending for this view, the old one is flushed and a new one is made only if
            // the delayed replay was posted, so every Pending has a scheduled replay.
            val deferred = pending?.takeIf { it.view === target } ?: run {
                replay.run()
                val tree = target.viewTreeObserver
                if (!tree.isAlive || !handler.postDelayed(replay, COLOR_REPLAY_DELAY_MS)) {
                    return@aroundMethod chain.proceed()
                }
                Pending(target, tree).also {
                    pending = it
                    tree.addOnPreDrawListener(preDraw)
                }
            }
            // A Pending made by the children hook may carry the 120 ms delay; it is rescheduled to
            // 650 ms so colours are not replayed early, or replayed now if posting fails.
            if (deferred.colors == null && deferred.children != null) {
                handler.removeCallbacks(replay)
                if (!handler.postDelayed(replay, COLOR_REPLAY_DELAY_MS)) {
                    replay.run()
                    return@aroundMethod chain.proceed()
                }
            }
            deferred.colors = chain.thisObject
            HookEntry.log("NIGHT_MODE_SHADE_COLORS_DEFERRED")
            // Returning null without proceeding skips the refresh until replay.
            return@aroundMethod null
        }

        ModernHook.aroundMethod(childPreDraw) { chain ->
            if (replaying || Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val target = childHost.get(chain.thisObject ?: return@aroundMethod chain.proceed()) as? View
                ?: return@aroundMethod chain.proceed()
            if (redrawOnce?.get() === target) {
                redrawOnce = null
                return@aroundMethod chain.proceed()
            }
            // Only a requested update on a collapsed, non-GONE view is held back.
            if (!childRequest.getBoolean(target) || !target.isCollapsed() || target.visibility == View.GONE) {
                return@aroundMethod chain.proceed()
            }
            val controlled = theme?.takeIf {
                SystemClock.uptimeMillis() <= it.deadline &&
                target.resources.configuration.uiMode == it.uiMode &&
                target.isCollapsed()
            } != null
            // Inside the night window the layout waits with the colours (650 ms); otherwise
            // updates are merely coalesced for 120 ms.
            val delay = if (controlled) COLOR_REPLAY_DELAY_MS else CLOSED_LAYOUT_DELAY_MS
            val tree = target.viewTreeObserver
            if (!tree.isAlive) return@aroundMethod chain.proceed()
            val deferred = pending?.takeIf { it.view === target } ?: run {
                replay.run()
                val current = target.viewTreeObserver
                if (!current.isAlive || !handler.postDelayed(replay, delay)) return@aroundMethod chain.proceed()
                Pending(target, current).also {
                    pending = it
                    current.addOnPreDrawListener(preDraw)
                }
            }
            // The updater is unregistered and its request flag cleared so it does not run again
            // each frame while held.
            tree.removeOnPreDrawListener(chain.thisObject as OnPreDrawListener)
            childRequest.setBoolean(target, false)
            // An empty section that marks only the first coalesced update for this Pending in
            // traces.
            if (deferred.children == null) {
                Trace.beginSection("SettingsTools#coalesceHiddenShadeLayout")
                Trace.endSection()
            }
            deferred.children = chain.thisObject
            // True lets the current frame draw with the old layout.
            true
        }

        ModernHook.aroundMethod(setExpanded) { chain ->
            if (Looper.myLooper() == main && pending?.view === chain.thisObject && chain.args[0] == true) replay.run()
            chain.proceed()
        }
        // Retirement flushes held work; from other threads it is posted so state changes stay on
        // the main looper.
        ModernHook.onGenerationRetired { if (Looper.myLooper() == main) replay.run() else handler.post(replay) }
    }

    companion object {
        private const val NSSL = "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout"
        private const val STATUS_BAR_SHADE = 0
        private const val COLOR_REPLAY_DELAY_MS = 650L
        private const val CLOSED_LAYOUT_DELAY_MS = 120L

        /**
         * Any failure while resolving classes, fields or methods is logged and yields null.
         */
        fun install(loader: ClassLoader): NightModeShadeRendering? =
            runCatching { NightModeShadeRendering().also { it.hook(loader) } }
                .onFailure {
                    HookEntry.log(
                        "NIGHT_MODE_SHADE_RENDERING_UNAVAILABLE " +
                            "${it::class.java.simpleName}: ${it.message}"
                    )
                }
                .getOrNull()
    }
}
