/*
 * Reflectively hooks a settings app's application list so that the stock apps list, when sorted by
 * size, holds back a rebuild while StockSizeScan fills in missing sizes, shows a loading display
 * after a short delay and can add a partial-status text above the list. install() hooks fragment
 * view creation, adapter resume, session pause, rebuild completion and loading updates, and
 * onUserSelection and beforeRebuild are called from outside. In-flight work per adapter is kept in
 * updates, and the first size-request flag seen per adapter is kept in originalRequests. When the
 * scan cannot be built or fails, the adapter's own size requests are switched on instead, and
 * close() writes every original flag back.
 */
package net.renvezo.galaxysettingstools

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class StockAppsStorage(
    loader: ClassLoader,
    private val screen: Class<*>,
    private val adapter: Class<*>,
) {
    private companion object {
        /**
         * The loading display is posted with this delay by begin, so it appears only when the work
         * is still pending after 160 ms.
         */
        const val LOADING_DELAY_MS = 160L
        /**
         * Compared with both the sort argument of resume and mLastSortMode.
         */
        const val SORT_SIZE = 1
        /**
         * Tags the entries made by liveState so that reattach can pick them out of a mixed array.
         */
        const val STATE_KEY = "stockAppsStorage"
    }

    private val requests = AppListStorageRequests(loader, adapter)
    /**
     * Null means the fallback path; it is also set to null later if a scan fails during a rebuild.
     */
    private var scan = runCatching { StockSizeScan(loader, adapter) }
        .onFailure { HookEntry.log("STOCK_APPS_SIZE native fallback: ${it.javaClass.simpleName}") }
        .getOrNull()
    private val listType = field(screen, "mListType")
    private val applications = field(screen, "mApplications")
    private val owner = field(adapter, "mManageApplications")
    private val activity = field(adapter, "mContext")
    private val lastSort = field(adapter, "mLastSortMode")
    private val resumed = field(adapter, "mResumed")
    private val entriesLoaded = field(adapter, "mHasReceivedLoadEntries")
    private val loading = field(adapter, "mLoadingViewController")
    private val content = field(loading.type, "mContentView")
    private val display = loading.type.getDeclaredMethod(
        "handleLoadingContainer", Boolean::class.java, Boolean::class.java, Boolean::class.java,
    )
    private val showEmpty = loading.type.getDeclaredMethod("showEmpty")
    private val itemCount = adapter.getDeclaredMethod("getItemCount")
    private val rebuild = adapter.getDeclaredMethod("rebuild").apply { isAccessible = true }
    private val callbacks = field(requests.sessionType, "mCallbacks")
    /**
     * Weak keys let adapters be collected; each value is the request flag the adapter had before
     * it was first changed here.
     */
    private val originalRequests = WeakHashMap<Any, Boolean>()
    /**
     * Holds one Update per adapter with pending work; entries leave only through finish.
     */
    private val updates = LinkedHashMap<Any, Update>()
    private val main = Handler(Looper.getMainLooper())

    fun install() {
        val onCreateView = screen.getDeclaredMethod(
            "onCreateView",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Bundle::class.java,
        )
        val resume = adapter.getDeclaredMethod("resume", Int::class.javaPrimitiveType)
        val pauseSession = requests.sessionType.getDeclaredMethod("onPause")
        val onRebuildComplete = adapter.getDeclaredMethod(
            "onRebuildComplete",
            ArrayList::class.java,
        )
        val updateLoading = adapter.getDeclaredMethod("updateLoading")
        ModernHook.aroundMethod(onCreateView) { chain ->
            val result = chain.proceed()
            val fragment = chain.thisObject ?: return@aroundMethod result
            // List type 0 is the same kind isStockApps accepts; at view creation the adapter's own
            // size requests are switched off.
            if (listType.getInt(fragment) == 0) {
                applications.get(fragment)?.takeIf(::isStockApps)?.let {
                    updateStorage(it, requested = false, startScan = false)
                }
            }
            result
        }
        ModernHook.aroundMethod(resume) { chain ->
            val adapter = chain.thisObject
            if (adapter != null && isStockApps(adapter)) {
                // The mResumed value is read before proceed, so it reflects the state before this
                // resume call runs.
                updateStorage(
                    target = adapter,
                    requested = scan == null && chain.args[0] == SORT_SIZE,
                    startScan = resumed.getBoolean(adapter),
                )
            }
            chain.proceed()
        }
        ModernHook.aroundMethod(pauseSession) { chain ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                val session = chain.thisObject
                val adapter = session?.let(callbacks::get)
                if (adapter != null && isStockApps(adapter)) {
                    // Restoring replaces a shown loading display with the list or the empty view
                    // before the size requests are turned off.
                    finish(adapter, restore = true)
                    updateStorage(adapter, requested = false, startScan = false)
                }
            }
            chain.proceed()
        }
        ModernHook.aroundMethod(onRebuildComplete) { chain ->
            val adapter = chain.thisObject
            if (adapter == null || !isStockApps(adapter)) return@aroundMethod chain.proceed()
            val scan = scan
            if (
                scan == null ||
                lastSort.getInt(adapter) != SORT_SIZE ||
                !resumed.getBoolean(adapter)
            ) {
                finish(adapter, restore = false)
                return@aroundMethod chain.proceed()
            }
            // While partial rows are shown and the job is still running, the rebuild goes through,
            // and loading is cleared so updateLoading is no longer skipped.
            val update = updates[adapter]
            if (update?.partialStatus != null && update.job != null) {
                val result = chain.proceed()
                update.loading = false
                return@aroundMethod result
            }
            val entries = chain.args[0] as? List<*>
            if (entries != null) {
                // A true result skips the original method by returning null; the job's onFinished
                // later calls rebuild, which brings the adapter back here.
                val result = runCatching { waitForSizes(scan, adapter, entries) }
                if (result.isFailure) {
                    HookEntry.log("STOCK_APPS_SIZE native fallback: ${result.exceptionOrNull()?.javaClass?.simpleName}")
                    // After a failure every pending update is finished and the scan is dropped for
                    // good, then the adapter's own size requests are turned on with a scan.
                    updates.keys.toList().forEach { finish(it, restore = true) }
                    scan.close()
                    this.scan = null
                    updateStorage(adapter, requested = true, startScan = true)
                } else if (result.getOrThrow()) {
                    return@aroundMethod null
                }
            }
            finish(adapter, restore = false)
            chain.proceed()
        }
        ModernHook.aroundMethod(updateLoading) { chain ->
            if (updates[chain.thisObject]?.loading == true) null else chain.proceed()
        }
        listOf(onCreateView, resume, pauseSession, onRebuildComplete, updateLoading)
            .forEach(ModernHook::deoptimize)
    }

    // When the user picks a sort again, the wait before the loading display starts over.
    fun onUserSelection(target: Any) {
        if (isStockApps(target) && resumed.getBoolean(target)) {
            // finish reports whether the loading display was already shown; if so, the new Update
            // keeps it and no new delay is posted, and otherwise the delay starts again.
            begin(target, alreadyLoading = finish(target, restore = false))
        }
    }

    fun beforeRebuild(target: Any) {
        if (!isStockApps(target)) return
        // Only in the fallback case is a size request made before a rebuild, and only for a
        // resumed adapter sorted by size.
        val requested = scan == null &&
            resumed.getBoolean(target) &&
            lastSort.getInt(target) == SORT_SIZE
        updateStorage(target, requested, startScan = requested)
    }

    /**
     * Returns true when the rebuild must wait. An existing job keeps it waiting; apps already
     * handed to a launch are passed to missing(), and an empty result lets the rebuild proceed.
     */
    private fun waitForSizes(scan: StockSizeScan, target: Any, entries: List<*>): Boolean {
        val existing = updates[target]
        if (existing?.job != null) return true
        val attempted = existing?.attempted.orEmpty()
        val missing = scan.missing(target, entries, attempted)
        if (missing.isEmpty()) return false
        val update = existing ?: begin(target, alreadyLoading = false)
        missing.forEach { update.attempted.add(it.info) }
        update.job = scan.launch(
            target, missing,
            onOkFirst = {
                if (
                    updates[target] === update &&
                    update.job === it &&
                    update.partialStatus == null
                ) {
                    update.partialStatus = addPartialStatus(target)
                    if (update.partialStatus != null) {
                        update.delay?.let(main::removeCallbacks)
                        rebuild.invoke(target)
                        HookEntry.log("STOCK_APPS_SIZE partial rows requested")
                    }
                }
            },
            onFinished = {
                if (updates[target] !== update || update.job !== it) return@launch
                update.job = null
                rebuild.invoke(target)
            },
        )
        return true
    }

    /**
     * Inserts the text just before the body holding the content view inside their LinearLayout; it
     * returns null when that layout is not found or the string cannot be read.
     */
    private fun addPartialStatus(target: Any): View? {
        val content = content.get(loading.get(target)) as? View ?: return null
        val body = content.parent as? ViewGroup ?: return null
        val parent = body.parent as? LinearLayout ?: return null
        val context = content.context
        val message = runCatching {
            // The text is read from the module's own package.
            context.createPackageContext(BuildConfig.APPLICATION_ID, 0)
                .getText(R.string.stock_size_partial)
        }.getOrNull() ?: return null
        // Padding is 20 by 10 dp in pixels; at density 2.625 that gives 52 and 26.
        val scale = context.resources.displayMetrics.density
        return TextView(context).apply {
            text = message
            gravity = Gravity.CENTER
            setTextAppearance(android.R.style.TextAppearance_Material_Body2)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            val horizontal = (20f * scale).toInt()
            val vertical = (10f * scale).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
        }.also {
            parent.addView(
                it, parent.indexOfChild(body),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    private fun begin(target: Any, alreadyLoading: Boolean): Update {
        val update = Update()
        updates[target] = update
        update.loading = alreadyLoading
        if (alreadyLoading) return update
        update.delay = Runnable {
            // A runnable from an update that was finished or replaced, or one that fires after the
            // adapter stopped being resumed, does nothing.
            if (updates[target] !== update || !resumed.getBoolean(target)) return@Runnable
            loading.get(target)?.let {
                display.invoke(it, false, false, false)
                update.loading = true
                HookEntry.log("STOCK_APPS_SORT loading")
            }
        }
        update.delay?.let { main.postDelayed(it, LOADING_DELAY_MS) }
        return update
    }

    /**
     * Returns whether the loading display had been shown. With restore, a shown display gives way
     * to the list when getItemCount is above zero, and to the empty view otherwise.
     */
    private fun finish(target: Any, restore: Boolean): Boolean {
        val update = updates.remove(target) ?: return false
        update.delay?.let(main::removeCallbacks)
        update.job?.cancelled?.set(true)
        update.partialStatus?.let { (it.parent as? ViewGroup)?.removeView(it) }
        if (restore && update.loading) {
            loading.get(target)?.let {
                if ((itemCount.invoke(target) as Int) > 0) {
                    display.invoke(it, true, false, false)
                } else {
                    showEmpty.invoke(it)
                }
            }
        }
        return update.loading
    }

    private fun updateStorage(target: Any, requested: Boolean, startScan: Boolean) {
        // An adapter that did not request sizes at first is never switched on.
        if (requested && originalRequests[target] == false) return
        // A null result from setRequested leaves everything unchanged; otherwise only the first
        // previous value per adapter is kept.
        val old = requests.setRequested(target, requested) ?: return
        originalRequests.putIfAbsent(target, old)
        // A scan is requested only on a switch from off to on, when asked for and once entries
        // have been loaded.
        if (
            old != requested &&
            requested && startScan && entriesLoaded.getBoolean(target)
        ) {
            requests.requestScan(target)
        }
    }

    /**
     * Accepts only adapter instances whose owning fragment has list type 0 and whose activity
     * intent is not an audio one.
     */
    private fun isStockApps(value: Any): Boolean {
        if (!adapter.isInstance(value)) return false
        val state = owner.get(value) ?: return false
        if (listType.getInt(state) != 0)
            return false
        val host = activity.get(value) as? Activity ?: return false
        return !NativeAppPlaybackList.isAudioIntent(host.intent)
    }

    /**
     * A hot reload is allowed only when no adapter has pending work.
     */
    fun readyForHotReload(): Boolean = updates.isEmpty()

    /**
     * One tagged pair per adapter whose flag was changed; each adapter is held only weakly.
     */
    fun liveState(): List<Any> = originalRequests.keys.map { arrayOf(STATE_KEY, WeakReference(it)) }

    /**
     * Each adapter that is still alive goes through beforeRebuild again, which reapplies the
     * size-request flag.
     */
    fun reattach(previous: Array<Any?>) {
        previous.forEach {
            if (it is Array<*> && it.firstOrNull() == STATE_KEY) {
                (it.getOrNull(1) as? WeakReference<*>)?.get()?.let(::beforeRebuild)
            }
        }
    }

    /**
     * Pending updates are restored first, then each adapter gets back the flag it had before any
     * change.
     */
    fun close() {
        updates.keys.toList().forEach { finish(it, restore = true) }
        scan?.close()
        for ((key, value) in originalRequests) {
            requests.setRequested(key, value)
        }
        originalRequests.clear()
    }

    private fun field(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Per-adapter work state: apps already sent to a scan, the running job, the added status view,
     * whether the loading display is shown, and the delayed runnable that shows it.
     */
    private class Update {
        val attempted = HashSet<ApplicationInfo>()
        var job: StockSizeScan.Job? = null
        var partialStatus: View? = null
        var loading = false
        var delay: Runnable? = null
    }
}
