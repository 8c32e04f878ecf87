/*
 * Hooks the stock Settings app list so that a filter confirmation click triggers at most one list
 * rebuild, and so that a rebuild can drop an installer predicate that repeats the selected filter.
 * install looks up the Settings classes and fields by reflection, optionally attaches a
 * StockAppsStorage, and then wraps the dialog's onClick and the adapter's rebuild. The two hooks
 * share the applying ThreadLocal: onClick opens a Change, rebuild calls for that adapter only
 * raise its counter, and onClick replays one real rebuild afterwards. The hot-reload methods pass
 * through to storage and fall back to neutral answers when there is none.
 */
package net.renvezo.galaxysettingstools

import android.content.DialogInterface
import android.os.Looper
import java.lang.reflect.Field

internal class StockAppsFilterHooks {
    /**
     * Set only while a hooked onClick runs on the main thread; while it is set, rebuild calls for
     * the same adapter are counted instead of run.
     */
    private val applying = ThreadLocal<Change?>()
    /**
     * Stays null when storage optimisation is off or its setup failed, so every later use of it is
     * null-safe.
     */
    private var storage: StockAppsStorage? = null

    fun install(loader: ClassLoader, optimizeStorage: Boolean) {
        runCatching {
            val manageApplications = loader.loadClass("com.android.settings.applications.manageapplications.ManageApplications")
            val adapter = loader.loadClass("${manageApplications.name}\$ApplicationsAdapter")
            if (optimizeStorage) {
                // A failure here is logged and leaves storage null, while the filter hooks below
                // still install.
                storage = runCatching { SettingsFeatureContracts.storageDeferral(loader); StockAppsStorage(loader, manageApplications, adapter).also { it.install() } }
                    .onFailure { log("storage scan deferral unavailable: ${it.javaClass.simpleName}") }
                    .getOrNull()
            }

            SettingsFeatureContracts.appsFilter(loader)
            val confirmation = SettingsFeatureContracts.appsFilterConfirmation(loader, adapter)
            val manageApps = adapter.field("mManageApplications")
            val listType = manageApplications.field("mListType")
            val confirmationAdapter = confirmation.field("this\$0")
            val rebuild = adapter.getDeclaredMethod("rebuild").apply { isAccessible = true }
            val onClick = confirmation.getDeclaredMethod("onClick", DialogInterface::class.java, Int::class.javaPrimitiveType)
            // If any lookup here fails, installerFilter is null and the rebuild hook does only its
            // storage step.
            val installerFilter = runCatching {
                SettingsFeatureContracts.installerFilter(loader)
                val applicationsState = loader.loadClass("com.android.settingslib.applications.ApplicationsState")
                val compositeClass = loader.loadClass("${applicationsState.name}\$30")
                val appFilter = adapter.field("mAppFilter")
                InstallerFilter(
                    appFilter,
                    appFilter.type.field("mFilter"),
                    adapter.field("mCompositeFilter"),
                    compositeClass.field("\$r8\$classId"),
                    compositeClass.field("mUnknownSourcePackageInfos"),
                    compositeClass.field("mUnknownSourcePackageNames"),
                    applicationsState.getDeclaredField("FILTER_INSTALLED_APP_BY_USER").get(null)
                )
            }.onFailure { log("installer filter unavailable ${it.javaClass.simpleName}: ${it.message}") }.getOrNull()

            // Only list type 0 counts as the apps list; other list types pass through both hooks
            // unchanged.
            fun isAppsList(adapter: Any) = listType.getInt(manageApps.get(adapter)) == 0

            ModernHook.aroundMethod(onClick) { chain ->
                val activeAdapter = confirmationAdapter.get(chain.thisObject) ?: return@aroundMethod chain.proceed()
                // Nested clicks, calls off the main thread and other lists run unmodified, so the
                // ThreadLocal never holds two Changes at once.
                if (!isAppsList(activeAdapter) || Looper.myLooper() != Looper.getMainLooper() || applying.get() != null) return@aroundMethod chain.proceed()
                // Rebuild requests made during the click are counted and replayed once afterwards.
                val change = Change(activeAdapter)
                applying.set(change)
                val result = try {
                    chain.proceed()
                } finally {
                    // Cleared in finally so that an exception from the click cannot leave later
                    // rebuilds suppressed.
                    applying.remove()
                }
                // A click that asks for three rebuilds gives requests=3, and exactly one rebuild
                // runs here; with zero requests nothing is replayed. The replay runs after
                // applying is cleared, so it passes through the rebuild hook like a normal call.
                if (change.requests > 0) {
                    storage?.onUserSelection(activeAdapter)
                    rebuild.invoke(activeAdapter)
                    log("stock rebuild requests=${change.requests} executed=1")
                }
                return@aroundMethod result
            }

            ModernHook.aroundMethod(rebuild) { chain ->
                val adapter = chain.thisObject ?: return@aroundMethod chain.proceed()
                // Returning null skips the real rebuild; only calls for the adapter that opened
                // the Change are absorbed.
                applying.get()?.takeIf { it.adapter === adapter }?.let { it.requests++; return@aroundMethod null }
                if (Looper.myLooper() == Looper.getMainLooper() && isAppsList(adapter)) {
                    storage?.beforeRebuild(adapter)
                }
                if (installerFilter == null || Looper.myLooper() != Looper.getMainLooper() || !isAppsList(adapter)) return@aroundMethod chain.proceed()
                val original = installerFilter.composite.get(adapter)
                // A null result means no repeated predicate was found, and the composite is left
                // as it is.
                val cleaned = installerFilter.withoutDuplicate(adapter, original) ?: return@aroundMethod chain.proceed()
                installerFilter.composite.set(adapter, cleaned)
                try {
                    chain.proceed().also { log("removed repeated installer predicate") }
                } finally {
                    // The original composite is restored even if rebuild throws, so the swap lasts
                    // for this one call only.
                    installerFilter.composite.set(adapter, original)
                }
            }
            listOf(onClick, rebuild).forEach { ModernHook.deoptimize(it) }
        }.onFailure {
            log("unavailable ${it.javaClass.simpleName}: ${it.message}")
        }
    }

    /**
     * Without storage nothing is pending, so hot reload is allowed.
     */
    fun readyForHotReload(): Boolean = storage?.readyForHotReload() ?: true

    fun liveState(): List<Any> = storage?.liveState() ?: emptyList()

    fun reattach(previous: Array<Any?>) { storage?.reattach(previous) }

    fun close() {
        // This clears the value for the calling thread only.
        applying.remove()
        storage?.close()
        storage = null
    }

    private class Change(val adapter: Any) { var requests = 0 }

    private class InstallerFilter(
        private val selected: Field,
        private val predicate: Field,
        val composite: Field,
        private val kind: Field,
        private val first: Field,
        private val second: Field,
        private val installed: Any
    ) {
        /**
         * Returns the composite's second predicate when both the composite's first predicate and
         * the adapter's selected filter are the installed-by-user filter. For example, a selected
         * installed filter combined with an installed-and-X composite yields X alone; every other
         * case returns null.
         */
        fun withoutDuplicate(adapter: Any, original: Any?): Any? {
            // A value that is not the composite class, or that has a kind of 0, is left unchanged.
            if (!kind.declaringClass.isInstance(original) || kind.getInt(original) == 0) return null
            val inner = selected.get(adapter) ?: return null
            if (predicate.get(inner) !== installed || first.get(original) !== installed) return null
            return second.get(original)?.takeIf { predicate.type.isInstance(it) }
        }
    }

    private fun Class<*>.field(name: String): Field = getDeclaredField(name).apply { isAccessible = true }
    private fun log(message: String) = HookEntry.log("STOCK_APPS_FILTER $message")
}
