/*
 * Hooks the Settings category scan so that, for one tile action at a time, the content-provider
 * lookup starts on a worker thread as soon as the matching activity lookup begins. A per-thread
 * Discovery exists only while a qualifying doInBackground runs. loadTilesForAction then records a
 * TileAction, the activity-query hook submits a FutureTask and stores it as a ProviderQuery, and
 * the provider-query hook claims that task and returns its list. Every hook falls through to the
 * stock call whenever a step of this order is missing or an argument differs, and a failed install
 * removes any hooks already added.
 */
package net.renvezo.galaxysettingstools

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Trace
import android.os.UserHandle

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Method
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import net.renvezo.galaxysettingstools.compat.DexSymbols
import net.renvezo.galaxysettingstools.compat.compatibleDeclaredMethod

/**
 * Starts the provider query of a tile action on a worker thread while Settings'
 * initial category scan is still querying activities for the same intent, so
 * the later stock provider query receives the already-running result.
 * Unrelated categories or callers keep stock synchronous behavior.
 */
internal class StockSettingsCategoryQueries {
    /**
     * Per-thread marker for a running scan; action holds the tile action being loaded, or null
     * between loads.
     */
    private class Discovery {
        var action: TileAction? = null
    }

    private class TileAction(
        val name: String,
        val packageName: String?,
    ) {
        /**
         * Set only by the activity-query hook, and cleared once the provider-query hook claims it,
         * so each tile action starts at most one parallel lookup.
         */
        var query: ProviderQuery? = null

        /**
         * True only for an intent with exactly this action and package and nothing else set, so
         * any data, type, extras, categories or flags send the call down the stock path.
         */
        fun matches(intent: Intent): Boolean =
            intent.action == name &&
                intent.`package` == packageName &&
                intent.data == null &&
                intent.type == null &&
                intent.component == null &&
                intent.categories == null &&
                intent.selector == null &&
                intent.flags == 0 &&
                intent.extras == null
    }

    private class ProviderQuery(
        val manager: Any,
        val intent: Intent,
        val userId: Int,
        val result: FutureTask<List<*>?>,
    )

    /**
     * Thread-local, so scans on different threads keep separate state, and the worker thread never
     * sees one.
     */
    private val discoveries = ThreadLocal<Discovery>()
    /**
     * At most one worker thread, kept idle for 5 seconds; with a SynchronousQueue, execute rejects
     * a task while that thread is busy instead of queueing it.
     */
    private val worker = ThreadPoolExecutor(
        0,
        1,
        5,
        TimeUnit.SECONDS,
        SynchronousQueue(),
    ) { runnable -> Thread(runnable, "SettingsProviderQuery") }

    /**
     * After shutdown, execute throws RejectedExecutionException, which the activity-query hook
     * already handles by taking the stock path.
     */
    fun close() {
        worker.shutdown()
    }

    /**
     * Returns true only when every lookup, check and hook succeeds; any exception undoes the hooks
     * added so far and returns false.
     */
    fun install(loader: ClassLoader): Boolean {
        val handles = ArrayList<ModernHook.Handle>(4)
        return try {
            val categoryUpdate = DexSymbols.findClass(
                "com.android.settings.core.CategoryMixin\$CategoriesUpdateTask",
                false,
                loader,
            )
            val secCategoryUpdate = DexSymbols.findClass(
                "com.android.settings.core.CategoryMixin\$SecCategoriesUpdateTask",
                false,
                loader,
            )
            val tileUtils = DexSymbols.findClass("com.samsung.android.settings.core.SecTileUtils", false, loader)
            val packageManager = DexSymbols.findClass("android.app.ApplicationPackageManager", false, loader)

            val categoryBuild = categoryUpdate.compatibleDeclaredMethod("doInBackground", Array<Any?>::class.java)
            val oneUiCategories = tileUtils.compatibleDeclaredMethod(
                "getCategories",
                Context::class.java,
                Map::class.java,
            )
            val tileLoad = tileUtils.compatibleDeclaredMethod(
                "loadTilesForAction",
                Context::class.java,
                UserHandle::class.java,
                String::class.java,
                Map::class.java,
                List::class.java,
                Boolean::class.javaPrimitiveType,
            )
            val activityQuery = packageManager.compatibleDeclaredMethod(
                "queryIntentActivitiesAsUser",
                Intent::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            val providerQuery = packageManager.compatibleDeclaredMethod(
                "queryIntentContentProvidersAsUser",
                Intent::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
            )
            // Needed for the reflective invoke from the worker thread.
            providerQuery.isAccessible = true

            // A failed check throws IllegalStateException, which the catch below turns into a
            // clean uninstall.
            check(secCategoryUpdate.superclass == categoryUpdate)
            check(tileLoad.returnType == Void.TYPE)
            check(listOf(activityQuery, providerQuery).all { List::class.java.isAssignableFrom(it.returnType) })

            // Installation fails if ModernHook.deoptimize returns false for any of these three
            // methods.
            for (target in listOf(oneUiCategories, tileLoad, categoryBuild)) {
                check(ModernHook.deoptimize(target))
            }

            handles += ModernHook.aroundMethod(categoryBuild) { chain ->
                val arguments = chain.args.firstOrNull() as? Array<*>
                val task = chain.thisObject
                // Only a SecCategoriesUpdateTask whose first vararg is false, running off the main
                // looper and not already inside a scan, gets a Discovery.
                if (task?.javaClass != secCategoryUpdate || arguments?.firstOrNull() != false ||
                    Looper.myLooper() == Looper.getMainLooper() || discoveries.get() != null
                ) {
                    return@aroundMethod chain.proceed()
                }

                val discovery = Discovery()
                discoveries.set(discovery)
                try {
                    trace("OneUI Settings initial category scan") { chain.proceed() }
                } finally {
                    // Removed in finally so a thrown scan cannot leave state on a reused thread.
                    discoveries.remove()
                }
            }

            handles += ModernHook.aroundMethod(tileLoad) { chain ->
                val discovery = discoveries.get() ?: return@aroundMethod chain.proceed()
                // Nested tile loads inside an active one keep stock behavior.
                if (discovery.action != null) return@aroundMethod chain.proceed()
                val action = chain.args[2] as? String ?: return@aroundMethod chain.proceed()
                if (chain.args[1] !is UserHandle) return@aroundMethod chain.proceed()
                // For example, args[5] == true gives package "com.android.settings", while false
                // gives null, which then requires the intent to have no package.
                val tileAction = TileAction(action, "com.android.settings".takeIf { chain.args[5] == true })
                discovery.action = tileAction
                try {
                    chain.proceed()
                } finally {
                    // Cancelling without interrupting drops a lookup the provider query never
                    // claimed; a claimed query was already set to null at the claim.
                    tileAction.query?.result?.cancel(false)
                    discovery.action = null
                }
            }

            handles += ModernHook.aroundMethod(activityQuery) { chain ->
                val discovery = discoveries.get() ?: return@aroundMethod chain.proceed()
                val action = discovery.action ?: return@aroundMethod chain.proceed()
                val manager = chain.thisObject ?: return@aroundMethod chain.proceed()
                val intent = chain.args[0] as? Intent ?: return@aroundMethod chain.proceed()
                val userId = chain.args[2] as? Int ?: return@aroundMethod chain.proceed()
                // Only the first activity query with GET_META_DATA flags and a matching intent
                // starts a lookup.
                if (action.query != null || chain.args[1] != PackageManager.GET_META_DATA || !action.matches(intent)) {
                    return@aroundMethod chain.proceed()
                }
                // The worker queries a copy, while the original instance is kept for the identity
                // check in the provider-query hook.
                val requested = Intent(intent)
                val task = FutureTask {
                    trace("OneUI Settings provider lookup in parallel") {
                        // This reflective call reaches the hooked method, but the worker thread
                        // has no Discovery, so that hook runs the stock query.
                        providerQuery.invoke(manager, requested, 0, userId) as? List<*>
                    }
                }
                try {
                    worker.execute(task)
                    // Stored only after the worker accepts the task, so the provider hook never
                    // waits on work that will not run.
                    action.query = ProviderQuery(manager, intent, userId, task)
                } catch (_: RejectedExecutionException) {
                    // Never wait on submitted work for a fallback query that
                    // was not accepted by the worker.
                }
                chain.proceed()
            }

            handles += ModernHook.aroundMethod(providerQuery) { chain ->
                val discovery = discoveries.get() ?: return@aroundMethod chain.proceed()
                val action = discovery.action ?: return@aroundMethod chain.proceed()
                val query = action.query ?: return@aroundMethod chain.proceed()
                val intent = chain.args[0] as? Intent ?: return@aroundMethod chain.proceed()
                // The intent must be the very same object given to the activity query, with flags
                // 0 and the same user, so other provider queries are untouched.
                if (query.manager !== chain.thisObject || query.intent !== intent ||
                    chain.args[1] != 0 || chain.args[2] != query.userId || !action.matches(intent)
                ) {
                    return@aroundMethod chain.proceed()
                }
                // Claims the query so it is neither reused nor cancelled by the tile-load hook.
                action.query = null
                try {
                    // FutureTask.run does nothing if the worker has already started the task;
                    // otherwise this thread runs the query itself instead of waiting for the
                    // worker.
                    query.result.run()
                    // A null or non-list result also falls through to the stock call via the elvis
                    // below.
                    trace("OneUI Settings await providers") { query.result.get() }
                } catch (_: ExecutionException) {
                    // The unchanged stock query is the correct fallback.
                    null
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag that get() cleared before falling back.
                    Thread.currentThread().interrupt()
                    null
                } ?: chain.proceed()
            }
            HookEntry.log("STOCK_SETTINGS_CATEGORY_QUERIES_READY")
            true
        } catch (error: Exception) {
            // Unhooks in reverse order of installation.
            for (handle in handles.asReversed()) handle.unhook()
            HookEntry.log("STOCK_SETTINGS_CATEGORY_QUERIES_UNAVAILABLE ${error.javaClass.simpleName}")
            false
        }
    }

    /**
     * Ends the section in finally so begin and end calls stay balanced even when the action
     * throws.
     */
    private inline fun <T> trace(name: String, action: () -> T): T {
        Trace.beginSection(name)
        return try {
            action()
        } finally {
            Trace.endSection()
        }
    }
}
