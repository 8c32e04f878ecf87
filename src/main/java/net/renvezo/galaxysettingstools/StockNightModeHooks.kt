package net.renvezo.galaxysettingstools

import android.app.Application
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.view.View
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class StockNightModeHooks {
    private data class Request(val manager: UiModeManager, val mode: Int)

    private val outstanding = AtomicInteger()
    private val generation = AtomicLong()
    private val followupHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread with an unbounded queue applies requests in submission order. The thread
     * exits after 2 s idle.
     */
    private val worker = ThreadPoolExecutor(
        0, 1, 2, TimeUnit.SECONDS, LinkedBlockingQueue(),
        ThreadFactory { task -> Thread(task, "SettingsNightMode") },
    )
    private var lastRequestedAt = 0L
    /**
     * 0 matches neither MODE_NIGHT_NO nor MODE_NIGHT_YES, so the first request never counts as a
     * repeat.
     */
    private var lastRequestedMode = 0
    private var expectedWindowMode = 0
    private var windowExpiresAt = 0L

    fun readyForHotReload(): Boolean = outstanding.get() == 0

    /**
     * True at most once per submit, within 1000 ms of it, and only when the night bits match the
     * expected mode.
     */
    fun consumeWindowPreservation(uiMode: Int): Boolean {
        if (expectedWindowMode == 0 ||
            SystemClock.uptimeMillis() > windowExpiresAt ||
            (uiMode and Configuration.UI_MODE_NIGHT_MASK) != expectedWindowMode
        ) {
            return false
        }
        expectedWindowMode = 0
        return true
    }

    fun install(app: Application, loader: ClassLoader): Result<Any?> = runCatching {
        SettingsFeatureContracts.nightMode(loader)
        val controller = loader.loadClass(
            "com.samsung.android.settings.display.controller.SecDarkModePreferenceController",
        )
        val runnable = loader.loadClass("${controller.name}\$1")
        val run = runnable.getDeclaredMethod("run")
        val uiModeManager = runnable
            .getDeclaredField("val\$uiModeManager")
            .apply { isAccessible = true }
        val value = runnable
            .getDeclaredField("val\$value")
            .apply { isAccessible = true }
        val setNightMode = UiModeManager::class.java.getDeclaredMethod(
            "setNightMode",
            Int::class.javaPrimitiveType,
        )
        check(setNightMode.returnType == Void.TYPE)

        val mainLooper = Looper.getMainLooper()
        var pending: Request? = null
        val getSelectedValue = controller.getDeclaredMethod("getSelectedValue")
        val isDarkModeScheduled = controller
            .getDeclaredMethod("isDarkModeScheduled")
            .apply { isAccessible = true }
        val preferenceClass = loader.loadClass(
            "com.samsung.android.settings.widget.SecHorizontalRadioPreference",
        )
        val preferenceClick = loader.loadClass("${preferenceClass.name}\$\$ExternalSyntheticLambda2")
        val click = preferenceClick.getDeclaredMethod("onClick", View::class.java)
        val clickController = preferenceClick
            .getDeclaredField("f\$0")
            .apply { isAccessible = true }
        val clickValue = preferenceClick
            .getDeclaredField("f\$1")
            .apply { isAccessible = true }
        val viewBoundListener = preferenceClass
            .getDeclaredField("mViewBoundListener")
            .apply { isAccessible = true }
        val listenerController = viewBoundListener.type
            .getDeclaredField("f\$0")
            .apply { isAccessible = true }
        val currentValue = preferenceClass
            .getDeclaredField("mCurrentValue")
            .apply { isAccessible = true }
        val liveDataValue = currentValue.type.getMethod("getValue")

        // Every reflective lookup above runs before any hook is installed, so a missing class or
        // member makes install fail before anything is hooked.
        ModernHook.aroundMethod(click) { ctx ->
            val target = ctx.thisObject ?: return@aroundMethod ctx.proceed()
            val view = ctx.args[0] as? View ?: return@aroundMethod ctx.proceed()
            if (!view.isEnabled || !view.isAttachedToWindow ||
                Looper.myLooper() != mainLooper || !hasRecentSelection()
            ) {
                return@aroundMethod ctx.proceed()
            }
            val preference = clickController[target]
            val listener = viewBoundListener[preference] ?: return@aroundMethod ctx.proceed()
            val targetController = listenerController[listener]
            if (!controller.isInstance(targetController) ||
                isDarkModeScheduled(targetController) != false
            ) {
                return@aroundMethod ctx.proceed()
            }
            val selected = clickValue[target] as? String ?: return@aroundMethod ctx.proceed()
            val mode = when (selected) {
                "0" -> UiModeManager.MODE_NIGHT_NO
                "1" -> UiModeManager.MODE_NIGHT_YES
                else -> return@aroundMethod ctx.proceed()
            }
            if (mode == lastRequestedMode) return@aroundMethod ctx.proceed()
            // Recovery happens only when the preference or the controller already reports the
            // clicked value.
            if (liveDataValue(currentValue[preference]) != selected &&
                getSelectedValue(targetController) != selected
            ) {
                return@aroundMethod ctx.proceed()
            }
            // If the generation is unchanged after the stock click runs, neither hook submitted a
            // request, so the selected mode is submitted here.
            val generationBefore = generation.get()
            val result = ctx.proceed()
            val manager = app.getSystemService(UiModeManager::class.java)
            if (generation.get() == generationBefore && manager != null &&
                submit(app, Request(manager, mode))
            ) {
                HookEntry.log("NIGHT_MODE_RAPID_SELECTION_RECOVERED")
            }
            result
        }

        ModernHook.aroundMethod(run) { ctx ->
            if (Looper.myLooper() != mainLooper) return@aroundMethod ctx.proceed()
            val target = uiModeManager[ctx.thisObject] as? UiModeManager
                ?: return@aroundMethod ctx.proceed()
            val mode = value.getInt(ctx.thisObject)
            if (mode != UiModeManager.MODE_NIGHT_NO && mode != UiModeManager.MODE_NIGHT_YES) {
                return@aroundMethod ctx.proceed()
            }
            val previous = pending
            // Set only while the runnable runs. The previous value is restored afterwards, so a
            // nested run does not leave a stale request behind.
            pending = Request(target, mode)
            try {
                ctx.proceed()
            } finally {
                pending = previous
            }
        }

        ModernHook.aroundMethod(setNightMode) { ctx ->
            if (Looper.myLooper() != mainLooper) return@aroundMethod ctx.proceed()
            val request = pending ?: return@aroundMethod ctx.proceed()
            if (ctx.thisObject !== request.manager || ctx.args[0] != request.mode) {
                return@aroundMethod ctx.proceed()
            }
            // Cleared so that only the first matching call is diverted.
            pending = null
            // Returning null skips the stock call, which the void check above allows, and the
            // worker applies the mode instead. If the worker rejects the task, the stock call
            // runs.
            if (submit(app, request)) return@aroundMethod null
            ctx.proceed()
        }

        ModernHook.deoptimize(click)
        ModernHook.deoptimize(run)
    }.onFailure { HookEntry.log("NIGHT_MODE_HOOK ${it.javaClass.simpleName}: ${it.message}") }

    private fun hasRecentSelection() =
        lastRequestedAt != 0L && SystemClock.uptimeMillis() - lastRequestedAt in 0..1_200

    private fun submit(app: Application, request: Request): Boolean {
        val expectedMode = if (request.mode == UiModeManager.MODE_NIGHT_YES) {
            Configuration.UI_MODE_NIGHT_YES
        } else {
            Configuration.UI_MODE_NIGHT_NO
        }
        val currentMode = app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Repeating the last mode within 1200 ms counts as handled while work is still queued or
        // the configuration already shows that mode.
        if (request.mode == lastRequestedMode && hasRecentSelection() &&
            (outstanding.get() > 0 || currentMode == expectedMode)
        ) return true
        if (!enqueue(app, request, expectedMode)) return false
        // No configuration change is expected when the app is already in the target mode, so no
        // window is kept.
        expectedWindowMode = if (currentMode == expectedMode) 0 else expectedMode
        windowExpiresAt = SystemClock.uptimeMillis() + 1_000
        return true
    }

    private fun enqueue(app: Application, request: Request, expectedMode: Int): Boolean {
        val selectedAt = SystemClock.uptimeMillis()
        // Read before lastRequestedAt is updated below, because afterwards it would always be
        // true.
        val hadRecentSelection = hasRecentSelection()
        // Bumping the generation cancels any delayed apply still waiting from an earlier
        // selection, so only the newest mode reaches setNightMode after a fade.
        val mark = generation.incrementAndGet()
        lastRequestedAt = selectedAt
        lastRequestedMode = request.mode
        // Counted before execute so that readyForHotReload stays false. Each path below decrements
        // exactly once, including both rejection paths.
        outstanding.incrementAndGet()
        try {
            worker.execute {
                // The first selection applies at once. A quick follow-up sends the fade cue first.
                if (!hadRecentSelection) {
                    try {
                        applyMode(request)
                    } finally {
                        outstanding.decrementAndGet()
                    }
                    return@execute
                }
                // Send the fade cue first, then apply the mode after the delay it reports.
                NightModeFadeCue.send(app, expectedMode, selectedAt) { delayMs ->
                    val apply = Runnable {
                        try {
                            worker.execute {
                                try {
                                    if (generation.get() == mark) applyMode(request)
                                } finally {
                                    outstanding.decrementAndGet()
                                }
                            }
                        } catch (e: RejectedExecutionException) {
                            outstanding.decrementAndGet()
                        }
                    }
                    // With no delay, or when the post is refused, the apply is queued right away.
                    if (delayMs == 0L || !followupHandler.postDelayed(apply, delayMs)) apply.run()
                }
            }
            return true
        } catch (e: RejectedExecutionException) {
            outstanding.decrementAndGet()
            return false
        }
    }

    private fun applyMode(request: Request) {
        Trace.beginSection("SettingsTools#applyNightMode")
        try {
            request.manager.setNightMode(request.mode)
        } catch (error: RuntimeException) {
            HookEntry.log("NIGHT_MODE_APPLY_FAILED ${error.javaClass.simpleName}: ${error.message}")
        } finally {
            Trace.endSection()
        }
    }

    fun close() {
        followupHandler.removeCallbacksAndMessages(null)
        // Queued tasks still finish. Later submits are rejected and fall back to the stock call.
        worker.shutdown()
    }
}
