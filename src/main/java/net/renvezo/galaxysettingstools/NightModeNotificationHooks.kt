/*
 * Defers and replays SystemUI's per-row UI-mode update for notification rows inside a collapsed
 * stack. configurationChanged arms a 500 ms window, and the next matching
 * updateNotificationsOnUiModeChanged call on the main thread turns on capturing. While capturing
 * is on, the onUiModeChanged hook skips eligible rows and records them in rows. It also attaches
 * one pre-draw listener and one timeout to their stack. replay clears that listener and timeout,
 * then re-invokes the skipped rows. It runs when setIsExpanded(true) is called on the tracked
 * stack, when a pre-draw sees the stack change, on timeout, or when the hook generation retires.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.View
import android.view.ViewTreeObserver

/**
 * Replays SystemUI's hidden-row UI-mode update only after the shade is expanded.
 *
 * While a UI-mode update triggered by a night-mode change runs, rows inside a collapsed
 * notification stack skip onUiModeChanged. The skipped rows are replayed when the stack starts
 * expanding, when a pre-draw finds the stack no longer collapsed, or after a short timeout.
 */
internal class NightModeNotificationHooks private constructor() {

    private val main = Looper.getMainLooper()

    /**
     * Runs the replay timeout on the main looper, which is where all of the shared state below is
     * read and written.
     */
    private val handler: Handler = Handler(main)

    /**
     * Deferred rows in insertion order, so replay runs them in the order they were skipped; a row
     * is stored at most once.
     */
    private val rows = LinkedHashSet<View>()

    /**
     * Holds the masked night bits from the last configuration change; the STATUS_BAR_SHADE value
     * (0) here means the capture is not armed.
     */
    private var nextNightMode: Int = STATUS_BAR_SHADE
    private var expiresAt: Long = 0L

    fun configurationChanged(changes: Int, nightUiMode: Int) {
        if (changes == 0) return
        // For example, UI_MODE_NIGHT_YES (0x20) masked with 0x30 stays 0x20, which is nonzero, so
        // the next update is captured if it comes within 500 ms.
        nextNightMode = nightUiMode and Configuration.UI_MODE_NIGHT_MASK
        expiresAt = SystemClock.uptimeMillis() + 500L
    }

    private fun hook(loader: ClassLoader) {
        val coordinator = loader.loadClass(VIEW_CONFIG_COORDINATOR)
        val row = loader.loadClass(EXPANDABLE_NOTIFICATION_ROW)
        val stack = loader.loadClass(NOTIFICATION_STACK_SCROLL_LAYOUT)
        val updateAll = coordinator.getDeclaredMethod("updateNotificationsOnUiModeChanged")
        val uiModeChanged = row.getDeclaredMethod("onUiModeChanged").apply { isAccessible = true }
        val headsUpState = row.getDeclaredMethod("isHeadsUpState")
        val removed = row.getDeclaredField("mRemoved").apply { isAccessible = true }
        val isExpanded = stack.getDeclaredField("mIsExpanded").apply { isAccessible = true }
        val willExpand = stack.getDeclaredField("mWillExpand").apply { isAccessible = true }
        val inHeadsUpPinned = stack.getDeclaredField("mInHeadsUpPinnedMode").apply { isAccessible = true }
        val statusBarState = stack.getDeclaredField("mStatusBarState").apply { isAccessible = true }
        val setIsExpanded = stack.getDeclaredMethod("setIsExpanded", Boolean::class.javaPrimitiveType)

        var capturing = false
        var collapsedStack: View? = null
        var preDrawObserver: ViewTreeObserver? = null
        var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null
        // Detaches the pending pre-draw listener and re-runs onUiModeChanged for every deferred row.
        val replay = object : Runnable {
            override fun run() {
                // Cancels any pending timeout, so a replay triggered by expansion or pre-draw does
                // not run a second time later.
                handler.removeCallbacks(this)
                preDrawObserver?.takeIf { it.isAlive }?.let { observer ->
                    preDrawListener?.let(observer::removeOnPreDrawListener)
                }
                preDrawObserver = null
                preDrawListener = null
                collapsedStack = null
                if (rows.isEmpty()) return

                val outerCapture = capturing
                // Turns capturing off so the rows invoked below are not deferred again by the
                // onUiModeChanged hook.
                capturing = false
                Trace.beginSection("SettingsTools#updateHiddenNotifications")
                try {
                    // Removes each row before invoking it, so rows added again during an
                    // invocation are still drained and none is run twice.
                    while (rows.isNotEmpty()) {
                        val view = rows.first()
                        rows.remove(view)
                        // Rows that SystemUI has since removed are dropped without being
                        // refreshed.
                        if (removed.getBoolean(view)) continue
                        runCatching { uiModeChanged.invoke(view) }
                            .onFailure { HookEntry.log("NIGHT_MODE_NOTIFICATION_REFRESH_FAILED ${it.javaClass.simpleName}") }
                    }
                } finally {
                    Trace.endSection()
                    // Restores capturing, because replay can run inside a captured update when
                    // setIsExpanded is called during it.
                    capturing = outerCapture
                }
            }
        }

        ModernHook.aroundMethod(updateAll) { chain ->
            if (Looper.myLooper() != main || nextNightMode == STATUS_BAR_SHADE ||
                SystemClock.uptimeMillis() > expiresAt
            ) return@aroundMethod chain.proceed()

            val outerCapture = capturing
            val pending = rows.size
            capturing = true
            // Disarms after one capture, so later updates inside the same 500 ms window run
            // normally.
            nextNightMode = STATUS_BAR_SHADE
            return@aroundMethod try {
                chain.proceed()
            } finally {
                // Restore the enclosing capture state and report rows hidden by this invocation.
                capturing = outerCapture
                // Counts only rows added by this invocation; rows already pending from an outer
                // capture are left out of the count.
                val deferred = rows.size - pending
                if (deferred > 0) HookEntry.log("NIGHT_MODE_HIDDEN_NOTIFICATIONS_DEFERRED count=$deferred")
            }
        }

        // Walks up the parent chain and returns the first notification stack ancestor only if it
        // is attached and fully collapsed in the shade state. It returns null if a heads-up row is
        // met first or if there is no stack ancestor.
        fun collapsedStackFor(view: View): View? {
            var current: View? = view
            while (current != null) {
                if (row.isInstance(current) && headsUpState(current) == true) return null
                if (stack.isInstance(current)) {
                    return current.takeIf {
                        it.isAttachedToWindow && !isExpanded.getBoolean(it) &&
                            !willExpand.getBoolean(it) &&
                            !inHeadsUpPinned.getBoolean(it) &&
                            statusBarState.getInt(it) == STATUS_BAR_SHADE
                    }
                }
                current = current.parent as? View
            }
            return null
        }

        fun scheduleIfChanged(view: View) {
            // Only one stack is tracked at a time, so the listener and timeout are installed once
            // per capture.
            if (collapsedStack != null) return
            val observer = view.viewTreeObserver
            // Replay as soon as a pre-draw finds the stack no longer collapsed, or after a timeout.
            val listener = ViewTreeObserver.OnPreDrawListener {
                // Keeps waiting while the stack is still collapsed and every deferred row still
                // resolves to it. In every case it returns true, so drawing is never cancelled.
                if (view.isAttachedToWindow && !isExpanded.getBoolean(view) &&
                    !willExpand.getBoolean(view) && !inHeadsUpPinned.getBoolean(view) &&
                    statusBarState.getInt(view) == STATUS_BAR_SHADE &&
                    rows.all { collapsedStackFor(it) == view }
                ) {
                    true
                } else {
                    replay.run()
                    true
                }
            }
            collapsedStack = view
            preDrawObserver = observer
            preDrawListener = listener
            observer.addOnPreDrawListener(listener)
            handler.postDelayed(replay, NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS)
        }

        ModernHook.aroundMethod(uiModeChanged) { chain ->
            if (Looper.myLooper() != main)
                return@aroundMethod chain.proceed()
            val instance = chain.thisObject as? View ?: return@aroundMethod chain.proceed()
            if (!capturing || removed.getBoolean(instance)) {
                // Rows that update normally are removed from rows, so a later replay does not
                // refresh them a second time.
                rows.remove(instance)
                return@aroundMethod chain.proceed()
            }
            val rowStack = collapsedStackFor(instance)
            // A row in a different collapsed stack than the one already tracked updates
            // immediately, because only one stack is observed.
            if (rowStack == null || collapsedStack != null && collapsedStack !== rowStack) {
                rows.remove(instance)
                return@aroundMethod chain.proceed()
            }
            scheduleIfChanged(rowStack)
            rows.add(instance)
            // Returning null without proceed skips SystemUI's own onUiModeChanged for this row
            // until replay.
            null
        }

        ModernHook.aroundMethod(setIsExpanded) { chain ->
            if (Looper.myLooper() == main && chain.args[0] == true && collapsedStack === chain.thisObject)
                // Replays before the stack expands, so the deferred rows are refreshed before the
                // expanded shade draws them.
                replay.run()
            chain.proceed()
        }

        ModernHook.onGenerationRetired {
            // Flushes pending rows when this hook generation retires; replay is posted when the
            // caller is not on the main thread.
            if (Looper.myLooper() == main) replay.run() else handler.post(replay)
        }
        ModernHook.deoptimize(updateAll)
    }

    companion object {
        private const val VIEW_CONFIG_COORDINATOR =
            "com.android.systemui.statusbar.notification.collection.coordinator.ViewConfigCoordinator"
        private const val EXPANDABLE_NOTIFICATION_ROW =
            "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
        private const val NOTIFICATION_STACK_SCROLL_LAYOUT =
            "com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout"

        /** SystemUI StatusBarState value of the status-bar shade. */
        private const val STATUS_BAR_SHADE = 0

        /**
         * Returns null and logs the error if any reflective lookup or hook registration throws.
         */
        fun install(loader: ClassLoader): NightModeNotificationHooks? = runCatching {
            NightModeNotificationHooks().also { it.hook(loader) }
        }.onFailure { HookEntry.log("NIGHT_MODE_NOTIFICATION_HOOK ${it.javaClass.simpleName}: ${it.message}") }.getOrNull()
    }
}
