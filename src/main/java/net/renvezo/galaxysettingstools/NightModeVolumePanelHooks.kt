/*
 * Defers the volume dialog's configuration refresh while its panel is hidden, for a short window
 * after a night mode switch, and replays it later. configurationChanged arms that window; the
 * onConfigurationChanged hook checks it against the live configuration, parks at most one weakly
 * held owner and posts a delayed replay on the main looper. The dispatch and destroy hooks flush
 * or drop that owner, and a retired hook generation flushes it.
 */
package net.renvezo.galaxysettingstools

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import java.lang.ref.WeakReference

internal class NightModeVolumePanelHooks private constructor() {

    /**
     * Night uiMode from the last call with nonzero changes; zero means nothing is deferred.
     */
    private var nightUiMode = 0
    /**
     * Uptime deadline in ms; deferral applies only while uptimeMillis is at or before it.
     */
    private var expiresAt = 0L

    fun configurationChanged(changes: Int, nightUiMode: Int) {
        // A call with no changed bits leaves the previous window and mode untouched.
        if (changes == 0) return
        this.nightUiMode = nightUiMode
        // The same length as the replay delay.
        expiresAt = SystemClock.uptimeMillis() + NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS
    }

    private fun hook(app: Application, loader: ClassLoader) {
        val implementation = loader.loadClass(IMPLEMENTATION)
        val callbacksField = implementation.getDeclaredField("callbacks").apply { isAccessible = true }
        val callbacksType = callbacksField.type
        // The callbacks object's reference back to its outer dialog, used to reach volumePanel
        // from a callbacks owner.
        val outerField = callbacksType.getDeclaredField("this\$0").apply { isAccessible = true }
        val panelField = implementation.getDeclaredField("volumePanel").apply { isAccessible = true }
        val configurationChange = callbacksType.getDeclaredMethod("onConfigurationChanged").apply { isAccessible = true }
        val destroy = implementation.getDeclaredMethod("destroy")
        val panelState = panelField.type.getDeclaredMethod("getVolumePanelCurrentState")
        // The panel counts as hidden only when none of these state methods returns true.
        val visibleStates = listOf(
            "isShowing",
            "isShowingSubDisplayVolumePanel",
            "isAnimating",
            "isShowingVolumeLimiterDialog",
            "isShowingVolumeSafetyWarningDialog",
            "isShowingVolumeCsd100WarningDialog",
        ).map { panelState.returnType.getDeclaredMethod(it) }
        val action = loader.loadClass(ACTION)
        val actionType = action.getDeclaredMethod("getActionType")
        val dispatch = panelField.type.getDeclaredMethod("dispatch", action, Boolean::class.javaPrimitiveType)
        val main = Looper.getMainLooper()
        val handler = Handler(main)
        // Held weakly so a parked callbacks object can still be collected; pendingMode is the
        // night mode it was parked for.
        var pending: WeakReference<Any?>? = null
        var pendingMode = 0
        var replaying = false
        val replay = object : Runnable {
            override fun run() {
                // Pending state is cleared before invoking, so a replay can't run twice; replaying
                // makes the hook pass this call through instead of deferring it again.
                handler.removeCallbacks(this)
                val target = pending?.get()
                pending = null
                pendingMode = 0
                if (target == null) return
                replaying = true
                Trace.beginSection("SettingsTools#refreshHiddenVolumePanel")
                try {
                    // Failures are logged and swallowed, and finally still resets replaying.
                    runCatching { configurationChange.invoke(target) }.onFailure {
                        HookEntry.log("NIGHT_MODE_VOLUME_REFRESH_FAILED ${it.javaClass.simpleName}")
                    }
                } finally {
                    Trace.endSection()
                    replaying = false
                }
            }
        }

        ModernHook.aroundMethod(configurationChange) { chain ->
            if (Looper.myLooper() != main || replaying) return@aroundMethod chain.proceed()
            val owner = chain.thisObject ?: return@aroundMethod chain.proceed()
            val active = pending?.get()
            // Shortly after a night mode switch, a hidden panel's refresh is deferred and repeated requests coalesced.
            if (nightUiMode != 0 && SystemClock.uptimeMillis() <= expiresAt && app.resources.configuration.uiMode == nightUiMode) {
                val implementation = outerField.get(owner)
                val state = panelState.invoke(panelField.get(implementation))
                // A null state is never deferred; if isAnimating returns true, for example, the
                // panel is visible and the refresh runs now.
                val shouldDefer = state != null && visibleStates.none { it.invoke(state) == true }
                if (shouldDefer) {
                    // The same owner is already parked for this mode, so the duplicate call is
                    // dropped and the one queued replay covers it.
                    if (active === owner && pendingMode == nightUiMode) {
                        HookEntry.log("NIGHT_MODE_HIDDEN_VOLUME_COALESCED")
                        return@aroundMethod null
                    }
                    // Only one owner is tracked, so a different parked owner is flushed first.
                    if (active != null && active !== owner) replay.run()
                    handler.removeCallbacks(replay)
                    pending = WeakReference(owner)
                    pendingMode = nightUiMode
                    // If the post is rejected, the code below finds this owner pending, clears it
                    // and runs the call directly.
                    if (handler.postDelayed(replay, NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS)) {
                        HookEntry.log("NIGHT_MODE_HIDDEN_VOLUME_DEFERRED")
                        return@aroundMethod null
                    }
                }
            }
            // A direct run cancels a replay queued for this same owner; another owner's queued
            // replay stays.
            if (active !== owner) {
                if (pending?.get() === owner) {
                    handler.removeCallbacks(replay)
                    pending = null
                    pendingMode = 0
                }
            } else {
                handler.removeCallbacks(replay)
                pending = null
                pendingMode = 0
            }
            chain.proceed()
        }
        ModernHook.aroundMethod(dispatch) { chain ->
            if (Looper.myLooper() != main) return@aroundMethod chain.proceed()
            val active = pending?.get()
            // Matches the panel receiving the action against the pending owner's panel via this$0
            // and volumePanel.
            if (active != null && panelField.get(outerField.get(active)) === chain.thisObject) {
                val action = actionType.invoke(chain.args[0]) as? Enum<*>
                // A show action runs the deferred refresh before the action proceeds.
                if (action != null && (action.name == "ACTION_PANEL_SHOW" || action.name.startsWith("ACTION_SHOW_"))) {
                    replay.run()
                }
            }
            chain.proceed()
        }
        ModernHook.aroundMethod(destroy) { chain ->
            if (Looper.myLooper() == main && pending?.get() === callbacksField.get(chain.thisObject)) {
                handler.removeCallbacks(replay)
                pending = null
                pendingMode = 0
            }
            chain.proceed()
        }
        // Any parked refresh is delivered on the main looper instead of being left queued.
        ModernHook.onGenerationRetired {
            if (Looper.myLooper() == main) replay.run()
            else handler.post(replay)
        }
    }

    companion object {
        private const val IMPLEMENTATION = "com.android.systemui.volume.SamsungVolumeDialogImpl"
        private const val ACTION = "com.samsung.systemui.splugins.volume.VolumePanelAction"

        /**
         * Any reflection or hook failure is logged and yields null instead of throwing.
         */
        fun install(app: Application, loader: ClassLoader): NightModeVolumePanelHooks? = runCatching {
            NightModeVolumePanelHooks().apply { hook(app, loader) }
        }.onFailure {
            HookEntry.log("NIGHT_MODE_VOLUME_HOOK ${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull()
    }
}
