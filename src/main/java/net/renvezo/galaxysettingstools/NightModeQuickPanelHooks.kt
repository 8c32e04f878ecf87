/*
 * Holds back night-mode configuration callbacks, reached through reflection, for quick-settings
 * panel controllers and for the notification panel's configuration listener while their views are
 * hidden. configurationChanged records the target uiMode and a 500ms window. Each hooked callback
 * compares its Configuration against that record and, through defer, parks the method, receiver
 * and a copied configuration in pending, keyed by controller. refresh later replays the entry,
 * triggered by a pre-draw listener, by opening, tracking or detach hooks, by the shared timeout,
 * or by generation retirement. Pending state is only touched on the main looper; calls on other
 * threads pass straight through.
 */
package net.renvezo.galaxysettingstools

import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.View
import android.view.ViewTreeObserver
import java.lang.reflect.Method

/**
 * Defers night-mode configuration callbacks of hidden quick panels and of the notification
 * panel until they become visible.
 *
 * Hooked:
 * - SecQSPanelController.onConfigurationChanged()
 * - SecQuickQSPanelController.onConfigurationChanged()
 * - SecQSPanelControllerBase.setListening()
 * - SecQSPanelControllerBase.setExpanded()
 * - SecQSPanelControllerBase.onViewDetached()
 * - NotificationPanelViewController$ConfigurationListener.onConfigChanged()
 * - NotificationPanelViewController.onTrackingStarted()
 * - NotificationPanelViewController.setExpandedHeightInternal()
 *
 * A callback is deferred only for a recent night-mode change while its view is attached
 * but hidden and its view tree observer is alive. The deferred callback is replayed once
 * when the view is about to draw visible, the panel starts opening or tracking, the
 * controller detaches, or 650ms pass. A newer configuration call for the same owner
 * drops the pending one.
 */
internal class NightModeQuickPanelHooks private constructor() {

    companion object {
        /**
         * Compared with mBarState: a panel counts as hidden only while its bar state equals this
         * value and isExpanded returns false.
         */
        private const val BAR_STATE_SHADE = 0

        /**
         * Returns null and logs if any class, method or field lookup in hook throws. A failure in
         * hookPanelLayout alone is caught inside hook, so the quick-panel hooks still stay
         * installed.
         */
        fun install(loader: ClassLoader): NightModeQuickPanelHooks? =
            runCatching {
                NightModeQuickPanelHooks().also { it.hook(loader) }
            }.onFailure {
                HookEntry.log("NIGHT_MODE_QUICK_PANEL_HOOK ${it.javaClass.simpleName}: ${it.message}")
            }.getOrNull()
    }

    /**
     * Keeps the exact observer the listener was added to, so discard removes it from that same
     * observer even if the view's observer later changes.
     */
    private data class Deferred(
        val callback: Method,
        val receiver: Any,
        val configuration: Configuration,
        val observer: ViewTreeObserver,
        val preDraw: ViewTreeObserver.OnPreDrawListener,
    )

    private val main: Looper = Looper.getMainLooper()
    private val handler = Handler(main)
    /**
     * Keyed by controller, so each owner has at most one deferred callback. Insertion order fixes
     * the replay order in refreshAll.
     */
    private val pending = LinkedHashMap<Any, Deferred>()
    /**
     * A single shared Runnable, so removeCallbacks in discard can cancel it once the map is empty.
     */
    private val timeout = Runnable { refreshAll() }
    /**
     * Zero means no change has been recorded, and matchesNightChange then rejects every
     * configuration.
     */
    private var nightUiMode = 0
    private var expiresAt = 0L
    /**
     * Set while a deferred callback is being replayed, so the hooked callback passes straight
     * through instead of being deferred again. It is saved and restored so nested refreshes unwind
     * correctly.
     */
    private var replaying = false

    /**
     * If the change is recorded at uptime 10000, expiresAt becomes 10500. A callback at 10400 with
     * a matching uiMode may be deferred, but one at 10600 runs at once.
     */
    fun configurationChanged(changes: Int, nightUiMode: Int) {
        if (changes == 0) return
        this.nightUiMode = nightUiMode
        expiresAt = SystemClock.uptimeMillis() + 500L
    }

    /**
     * Removing a listener from a dead observer throws, so isAlive is checked first. The timeout is
     * cancelled only when no other owner still relies on it.
     */
    private fun discard(owner: Any): Deferred? {
        val deferred = pending.remove(owner) ?: return null
        if (deferred.observer.isAlive) deferred.observer.removeOnPreDrawListener(deferred.preDraw)
        if (pending.isEmpty()) handler.removeCallbacks(timeout)
        return deferred
    }

    /**
     * discard runs before invoke, so a re-entrant refresh for the same owner finds nothing and the
     * callback never replays twice. Only reflective failures are caught; any other exception
     * propagates after the trace section ends and replaying is restored.
     */
    private fun refresh(owner: Any, reason: String) {
        val deferred = discard(owner) ?: return
        val previous = replaying
        replaying = true
        Trace.beginSection("SettingsTools#refreshHiddenQuickPanel")
        try {
            deferred.callback.invoke(deferred.receiver, deferred.configuration)
            HookEntry.log("NIGHT_MODE_QUICK_PANEL_REFRESHED ${owner.javaClass.simpleName} $reason")
        } catch (error: ReflectiveOperationException) {
            HookEntry.log("NIGHT_MODE_QUICK_PANEL_REFRESH_FAILED ${error.javaClass.simpleName}")
        } finally {
            Trace.endSection()
            replaying = previous
        }
    }

    private fun refreshAll() {
        // Iterates over a copy because refresh removes entries from pending.
        for (owner in pending.keys.toList()) refresh(owner, "deferred")
    }

    /**
     * Requires exact equality of the whole uiMode, type bits included, not just the night bits.
     */
    private fun matchesNightChange(configuration: Configuration): Boolean =
        nightUiMode != 0 &&
            configuration.uiMode == nightUiMode &&
            SystemClock.uptimeMillis() <= expiresAt

    private fun defer(
        owner: Any,
        receiver: Any,
        callback: Method,
        configuration: Configuration,
        view: View,
        visible: () -> Boolean,
    ): Boolean {
        val observer = view.viewTreeObserver
        // A dead observer can never deliver a pre-draw, so the caller runs the callback at once.
        if (!observer.isAlive) return false
        // Returns true so drawing is never cancelled. While visible() is false, the listener stays
        // registered and checks again on the next pre-draw.
        val preDraw = ViewTreeObserver.OnPreDrawListener {
            if (visible()) refresh(owner, "visible")
            true
        }
        // The configuration is copied so that later changes to the caller's object cannot alter
        // what gets replayed.
        pending[owner] = Deferred(callback, receiver, Configuration(configuration), observer, preDraw)
        observer.addOnPreDrawListener(preDraw)
        // Only the first pending entry posts the timeout, and later owners share its deadline. If
        // posting fails, the entry is undone and the callback runs normally.
        if (pending.size == 1 && !handler.postDelayed(timeout, NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS)) {
            discard(owner)
            return false
        }
        HookEntry.log("NIGHT_MODE_QUICK_PANEL_DEFERRED ${owner.javaClass.simpleName}")
        return true
    }

    private fun hook(loader: ClassLoader) {
        val base = loader.loadClass("com.android.systemui.qs.SecQSPanelControllerBase")
        val callbacks = listOf("SecQSPanelController", "SecQuickQSPanelController").map {
            loader.loadClass("com.android.systemui.qs.$it")
                .getDeclaredMethod("onConfigurationChanged", Configuration::class.java)
                .apply { isAccessible = true }
        }
        val getView = base.getDeclaredMethod("getView")
        val listening = base.getDeclaredField("mListening").apply { isAccessible = true }
        val expanded = base.getDeclaredField("mExpanded").apply { isAccessible = true }
        val onViewDetached = base.getDeclaredMethod("onViewDetached")
        val stateSetters = listOf("setListening", "setExpanded").map {
            base.getDeclaredMethod(it, Boolean::class.javaPrimitiveType)
        }
        for (method in callbacks) {
            ModernHook.aroundMethod(method) { chain ->
                if (Looper.myLooper() != main || replaying) return@aroundMethod chain.proceed()
                val controller = chain.thisObject ?: return@aroundMethod chain.proceed()
                val configuration = chain.args[0] as Configuration
                val view = getView.invoke(controller) as? View
                // A newer call for this controller drops any older deferred callback without
                // replaying it.
                discard(controller)
                // Deferral applies only to a hidden view that is still attached while the
                // controller is neither listening nor expanded. Any other state runs the original
                // method.
                if (!matchesNightChange(configuration) || view == null ||
                    !view.isAttachedToWindow ||
                    view.isShown ||
                    listening.getBoolean(controller) ||
                    expanded.getBoolean(controller)
                ) return@aroundMethod chain.proceed()
                // Returns null instead of calling chain.proceed(), which withholds the original
                // call until refresh invokes it.
                if (defer(controller, controller, method, configuration, view) { view.isShown }) {
                    null
                } else {
                    chain.proceed()
                }
            }
        }
        for (method in stateSetters) {
            ModernHook.aroundMethod(method) { chain ->
                if (Looper.myLooper() == main && chain.args[0] == true) {
                    chain.thisObject?.let { refresh(it, "opening") }
                }
                chain.proceed()
            }
        }
        ModernHook.aroundMethod(onViewDetached) { chain ->
            if (Looper.myLooper() == main) chain.thisObject?.let { refresh(it, "detach") }
            chain.proceed()
        }
        // The notification-panel hooks are optional; if they are missing, only the quick-panel
        // deferral stays active.
        runCatching { hookPanelLayout(loader) }
            .onFailure { HookEntry.log("NIGHT_MODE_PANEL_LAYOUT_UNAVAILABLE ${it.javaClass.simpleName}") }
        ModernHook.onGenerationRetired {
            // Flushes everything on the main thread, posting the timeout runnable when called from
            // any other thread.
            if (Looper.myLooper() == main) refreshAll() else handler.post(timeout)
        }
    }

    private fun hookPanelLayout(loader: ClassLoader) {
        val panel = loader.loadClass("com.android.systemui.shade.NotificationPanelViewController")
        val listener = loader.loadClass("${panel.name}\$ConfigurationListener")
        val outer = listener.getDeclaredField("this\$0").apply { isAccessible = true }
        val view = panel.getDeclaredField("mView").apply { isAccessible = true }
        val barState = panel.getDeclaredField("mBarState").apply { isAccessible = true }
        val isExpanded = panel.getDeclaredMethod("isExpanded")
        val onConfigChanged = listener.getDeclaredMethod("onConfigChanged", Configuration::class.java)
            .apply { isAccessible = true }
        val onTrackingStarted = panel.getDeclaredMethod("onTrackingStarted")
        val setExpandedHeight = panel.getDeclaredMethod(
            "setExpandedHeightInternal",
            Float::class.javaPrimitiveType,
        )

        // Any result of isExpanded other than Boolean false counts as visible. For example,
        // barState 1 is visible regardless of expansion.
        fun visible(controller: Any): Boolean =
            barState.getInt(controller) != BAR_STATE_SHADE || isExpanded.invoke(controller) != false

        ModernHook.aroundMethod(onConfigChanged) { chain ->
            if (Looper.myLooper() != main || replaying) return@aroundMethod chain.proceed()
            val listenerObject = chain.thisObject ?: return@aroundMethod chain.proceed()
            val controller = outer.get(listenerObject) ?: return@aroundMethod chain.proceed()
            val configuration = chain.args[0] as Configuration
            val target = view.get(controller) as? View
            discard(controller)
            if (!matchesNightChange(configuration) || target == null ||
                !target.isAttachedToWindow ||
                visible(controller)
            ) return@aroundMethod chain.proceed()
            // The owner is the controller, but the receiver is the listener object. This lets the
            // tracking and height hooks, whose thisObject is the controller, find the entry.
            if (defer(controller, listenerObject, onConfigChanged, configuration, target) { visible(controller) }) {
                null
            } else {
                chain.proceed()
            }
        }
        ModernHook.aroundMethod(onTrackingStarted) { chain ->
            if (Looper.myLooper() == main) chain.thisObject?.let { refresh(it, "tracking") }
            chain.proceed()
        }
        ModernHook.aroundMethod(setExpandedHeight) { chain ->
            if (Looper.myLooper() == main && chain.args[0] as Float > 0f) {
                chain.thisObject?.let { refresh(it, "opening") }
            }
            chain.proceed()
        }
    }
}
