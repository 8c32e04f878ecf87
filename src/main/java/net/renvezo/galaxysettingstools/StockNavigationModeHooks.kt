/*
 * Moves the navigation bar overlay interactor's commit runnable off the main thread onto a
 * one-thread executor after gesture mode is picked. The onCheckedChanged and setGestureMode hooks
 * call a local expedite. It tags the interactor's runnable as urgent or not, removes its pending
 * post and reposts it. When that runnable then runs on the main looper, the run hook hands it to
 * the worker. While any queued work is outstanding, untagged runs are sent there too, so they stay
 * in order behind earlier commits. An urgent run may also open a wallet content provider client in
 * the background and hold it briefly. readyForHotReload reports when neither queued work nor that
 * warmup is pending.
 */
package net.renvezo.galaxysettingstools

import android.app.Application
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.widget.CompoundButton
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class StockNavigationModeHooks {
    /**
     * Weak keys let a runnable the interactor drops be collected. The value is true when tagged
     * from setGestureMode and false when tagged from the radio button.
     */
    private val expedited = WeakHashMap<Runnable, Boolean>()
    /**
     * Set from the start of a warmup until its client is released or the attempt is abandoned,
     * which blocks overlapping warmups.
     */
    private val walletWarming = AtomicBoolean()
    /**
     * Number of commits queued or running on the worker.
     */
    private val outstanding = AtomicInteger()
    /**
     * Zero core threads and a maximum of one, with a 2 s keep-alive. At most one thread exists, it
     * is started on demand, and it exits after idling. The unbounded queue keeps commits in
     * submission order.
     */
    private val worker = ThreadPoolExecutor(
        0,
        1,
        2,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        { Thread(it, "SettingsNavigationMode") },
    )

    fun install(
        app: Application,
        loader: ClassLoader,
        nightMode: StockNightModeHooks,
    ): Result<Any?> = runCatching {
        SettingsFeatureContracts.navigation(loader)
        val owner = loader.loadClass("com.samsung.android.settings.navigationbar.NavigationBarGesturePreference")
        val click = loader.loadClass("${owner.name}$2")
        val outerField = click.getDeclaredField("this$0").apply { isAccessible = true }
        val buttonField = owner.getDeclaredField("mNavBarRadioBtn").apply { isAccessible = true }
        val interactor = owner.getDeclaredField("mNavBarOverlayInteractor").apply { isAccessible = true }
        val handlerField = interactor.type.getDeclaredField("mHandler").apply { isAccessible = true }
        val commitField = interactor.type.getDeclaredField("mRunnable").apply { isAccessible = true }
        val commit = commitField.type.getDeclaredMethod("run")
        check(handlerField.type == Handler::class.java && commit.returnType == Void.TYPE)
        val checked = click.getDeclaredMethod(
            "onCheckedChanged",
            CompoundButton::class.java,
            Boolean::class.javaPrimitiveType,
        )
        val select = owner.getDeclaredMethod("setGestureMode")
        val relaunch = NavigationSettingsRelaunch.install(app, loader, nightMode)
        NavigationPreviewResources.install(loader, owner)
        val listStretch = NavigationListStretch.install(loader)
        val mainLooper = Looper.getMainLooper()
        val mainHandler = Handler(mainLooper)
        // Null when the supportRelativeLink flag is not true or any lookup throws; then no warmup
        // happens.
        val postOnBackgroundMethod = runCatching {
            if (loader.loadClass("com.samsung.android.settings.Rune")
                    .getMethod("supportRelativeLink").invoke(null) == true
            ) {
                loader.loadClass("com.android.settingslib.utils.ThreadUtils")
                    .getMethod("postOnBackgroundThread", Runnable::class.java)
            } else {
                null
            }
        }.getOrNull()
        commit.aroundMethod { chain ->
            if (Looper.myLooper() != mainLooper) return@aroundMethod chain.proceed()
            val runnable = chain.thisObject as? Runnable ?: return@aroundMethod chain.proceed()
            val urgent = expedited.remove(runnable)
            // An untagged run with nothing pending keeps its normal inline behaviour.
            if (urgent == null && outstanding.get() == 0) return@aroundMethod chain.proceed()
            if (urgent == true && postOnBackgroundMethod != null) {
                warmWalletProvider(app.contentResolver, mainHandler, postOnBackgroundMethod)
            }
            // Falls back to running inline when the worker rejects the task, as it does after
            // close.
            if (enqueue(runnable)) null else chain.proceed()
        }
        fun expedite(owner: Any, urgent: Boolean) {
            val interactorInstance = interactor.get(owner) ?: return
            val handler = handlerField.get(interactorInstance) as? Handler ?: return
            // Acts only when the caller and the handler are both on the main looper.
            if (handler.looper != Looper.myLooper() || handler.looper != mainLooper) return
            val runnable = commitField.get(interactorInstance) as? Runnable ?: return
            relaunch?.capture()
            listStretch?.switching(owner)
            expedited[runnable] = urgent
            // Removing before posting leaves a single pending instance, moved to the front of the
            // current time.
            handler.removeCallbacks(runnable)
            handler.post(runnable)
        }
        checked.aroundMethod { chain ->
            val owner = outerField.get(chain.thisObject)
            // True only when the checked state turns on for the instance's own navigation bar
            // radio button.
            val selected = owner != null && chain.args[1] == true &&
                chain.args[0] === buttonField.get(owner)
            chain.proceed().also {
                // owner cannot be null here because selected already required it.
                if (selected) expedite(checkNotNull(owner), urgent = false)
            }
        }
        select.aroundMethod { chain ->
            chain.proceed().also {
                chain.thisObject?.let { owner -> expedite(owner, urgent = true) }
            }
        }
        checked.deoptimize()
        select.deoptimize()
    }.onFailure { HookEntry.log("NAVIGATION_MODE_HOOK ${it.javaClass.simpleName}: ${it.message}") }

    fun readyForHotReload(): Boolean = outstanding.get() == 0 && !walletWarming.get()

    /**
     * shutdown lets queued commits finish; later commits are rejected and run inline.
     */
    fun close() {
        expedited.clear()
        worker.shutdown()
    }

    private fun warmWalletProvider(
        resolver: ContentResolver,
        mainHandler: Handler,
        postOnBackground: Method,
    ) {
        if (!walletWarming.compareAndSet(false, true)) return
        // For example, a start at uptime 10,000 ms gives a deadline of 10,500 ms. That deadline
        // caps both when the client may be acquired and how long it is held.
        val deadline = SystemClock.uptimeMillis() + WALLET_WARMUP_WINDOW_MS
        runCatching {
            postOnBackground.invoke(
                null,
                Runnable {
                    val client: ContentProviderClient? = try {
                        Trace.beginSection("SettingsTools#warmWalletProvider")
                        // If the background task starts after the deadline, nothing is acquired.
                        if (SystemClock.uptimeMillis() < deadline) {
                            resolver.acquireUnstableContentProviderClient(WALLET_LINK_URI)
                        } else {
                            null
                        }
                    } catch (_: RuntimeException) {
                        null
                    } finally {
                        Trace.endSection()
                    }
                    // Without a client there is nothing to release, so the flag is cleared at
                    // once.
                    if (client == null) {
                        walletWarming.set(false)
                        return@Runnable
                    }
                    val release = Runnable {
                        try {
                            client.close()
                        } finally {
                            walletWarming.set(false)
                        }
                    }
                    // At the deadline the close is handed back to a background thread. If that
                    // handoff throws, release runs on the main thread.
                    val scheduled = mainHandler.postAtTime(
                        Runnable { runCatching { postOnBackground.invoke(null, release) }.onFailure { release.run() } },
                        deadline,
                    )
                    // postAtTime returns false when the looper cannot accept the post, so the
                    // client is closed immediately.
                    if (!scheduled) release.run()
                },
            )
        }.onFailure { walletWarming.set(false) }
    }

    private companion object {
        val WALLET_LINK_URI: Uri = Uri.parse("content://com.samsung.android.spay.common.share/global")

        const val WALLET_WARMUP_WINDOW_MS = 500L
    }

    private fun enqueue(request: Runnable): Boolean {
        // Incremented before execute so the run hook already sees pending work before the task
        // starts.
        outstanding.incrementAndGet()
        return try {
            worker.execute {
                Trace.beginSection("SettingsTools#applyNavigationMode")
                try {
                    request.run()
                } catch (error: RuntimeException) {
                    // Logging a RuntimeException here keeps the worker alive for later commits.
                    // The finally block still decrements the count for any throwable.
                    HookEntry.log("NAVIGATION_MODE_APPLY_FAILED ${error.javaClass.simpleName}: ${error.message}")
                } finally {
                    Trace.endSection()
                    outstanding.decrementAndGet()
                }
            }
            true
        } catch (_: RejectedExecutionException) {
            outstanding.decrementAndGet()
            false
        }
    }
}
