package net.renvezo.galaxysettingstools

import android.app.Application
import android.content.ComponentCallbacks
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.View
import android.view.ViewTreeObserver
import java.lang.reflect.Method

/**
 * The launcher's counterpart of the SystemUI hidden-panel hooks: after a night-mode-only change,
 * the configuration callback of an edge panel that is attached but not shown is held back and
 * replayed once, when the panel shows, after 650 ms, or when the hooks retire.
 */
internal object EdgePanelNightModeHooks {
    // The launcher's edge panel as this module expects it. Nothing else in the module names the
    // launcher's classes or members.
    private const val EDGE_PANEL = "com.sec.android.app.launcher.edgepanel.EdgePanelView"
    private const val CONFIGURATION_CALLBACK = "onConfigurationChanged"

    fun install(app: Application, loader: ClassLoader): Boolean = runCatching {
        val panel = loader.loadClass(EDGE_PANEL)
        check(View::class.java.isAssignableFrom(panel))
        val callback = panel.getDeclaredMethod(CONFIGURATION_CALLBACK, Configuration::class.java)
            .apply { isAccessible = true }
        Deferral(app, callback).hook()
    }.onFailure {
        HookEntry.log("EDGE_PANEL_NIGHT_MODE_HOOK ${it.javaClass.simpleName}: ${it.message}")
    }.isSuccess

    private class Held(
        val panel: View,
        val configuration: Configuration,
        val observer: ViewTreeObserver,
        val preDraw: ViewTreeObserver.OnPreDrawListener,
    )

    private class Deferral(private val app: Application, private val callback: Method) {
        private val main = Looper.getMainLooper()
        private val handler = Handler(main)
        private var last = Configuration(app.resources.configuration)
        private var nightUiMode = 0
        private var expiresAt = 0L
        private var held: Held? = null
        private var replaying = false
        private val timeout = Runnable { replay("deferred") }

        private val changes = object : ComponentCallbacks {
            override fun onConfigurationChanged(updated: Configuration) {
                val change = last.diff(updated)
                // Night mode alone: uiMode is the only change and exactly the night bits flipped.
                if (change == ActivityInfo.CONFIG_UI_MODE &&
                    last.uiMode xor updated.uiMode == Configuration.UI_MODE_NIGHT_MASK
                ) {
                    nightUiMode = updated.uiMode
                    expiresAt = SystemClock.uptimeMillis() + NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS
                } else if (change != 0) {
                    nightUiMode = 0
                }
                last = Configuration(updated)
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() = Unit
        }

        fun hook() {
            ModernHook.aroundMethod(callback) { chain ->
                if (Looper.myLooper() != main || replaying) return@aroundMethod chain.proceed()
                val panel = chain.thisObject as? View ?: return@aroundMethod chain.proceed()
                val configuration = chain.args[0] as Configuration
                // A newer configuration replaces the one held for this panel; another panel's
                // held callback is replayed first, since only one is held.
                if (held?.panel === panel) take() else replay("replaced")
                if (nightUiMode == 0 || configuration.uiMode != nightUiMode ||
                    SystemClock.uptimeMillis() > expiresAt ||
                    !panel.isAttachedToWindow || panel.isShown
                ) return@aroundMethod chain.proceed()
                val observer = panel.viewTreeObserver
                if (!observer.isAlive) return@aroundMethod chain.proceed()
                val preDraw = ViewTreeObserver.OnPreDrawListener {
                    if (panel.isShown) replay("shown")
                    true
                }
                held = Held(panel, Configuration(configuration), observer, preDraw)
                observer.addOnPreDrawListener(preDraw)
                if (!handler.postDelayed(timeout, NightModeTransitionHooks.HIDDEN_REFRESH_TIMEOUT_MS)) {
                    take()
                    return@aroundMethod chain.proceed()
                }
                HookEntry.log("EDGE_PANEL_NIGHT_MODE_DEFERRED")
                // Returning null skips the panel's callback until the replay.
                null
            }
            app.registerComponentCallbacks(changes)
            ModernHook.onGenerationRetired {
                app.unregisterComponentCallbacks(changes)
                if (Looper.myLooper() == main) replay("retired") else handler.post { replay("retired") }
            }
        }

        private fun take(): Held? {
            val current = held ?: return null
            held = null
            handler.removeCallbacks(timeout)
            if (current.observer.isAlive) current.observer.removeOnPreDrawListener(current.preDraw)
            return current
        }

        private fun replay(reason: String) {
            val current = take() ?: return
            replaying = true
            Trace.beginSection("SettingsTools#refreshHiddenEdgePanel")
            try {
                callback.invoke(current.panel, current.configuration)
                HookEntry.log("EDGE_PANEL_NIGHT_MODE_REFRESHED $reason")
            } catch (error: ReflectiveOperationException) {
                HookEntry.log("EDGE_PANEL_NIGHT_MODE_REFRESH_FAILED ${error.javaClass.simpleName}")
            } finally {
                Trace.endSection()
                replaying = false
            }
        }
    }
}
